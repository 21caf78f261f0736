package com.ixnotia.admediation.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixnotia.admediation.base.R;

/**
 * Asks the user for consent to personalized ads. The dialog can only be left through its accept
 * or decline button (either one closes it), and the listener hears which one.
 */
public class DGAdConsentDialog {
    public interface Listener {
        void onDismissWithConsent(boolean consent);
    }

    public static void showConsent(Context context, final Listener listener) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDismissWithConsent(which == DialogInterface.BUTTON_POSITIVE);
                }
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(R.string.dgad_consent_title)
                .setMessage(R.string.dgad_consent_message)
                .setPositiveButton(R.string.dgad_consent_accept, onClick)
                .setNegativeButton(R.string.dgad_consent_decline, onClick)
                .setCancelable(false)
                .show();
    }
}
