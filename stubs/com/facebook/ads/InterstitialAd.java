/*
 * Stand-in for Facebook Audience Network's InterstitialAd (stubs/), an outside ad service that
 * can't be reached here. Only the members the interstitial adapter calls. A load of a non-empty
 * placement id fills, answering on the main thread; an empty one fails with no fill. A loaded ad
 * shows once, as a full-screen dialog naming its placement: it reports its display and
 * impression at once, a click on it, and its dismissal when the player closes it (back).
 */
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class InterstitialAd implements Ad {
    private final Context mContext;
    private final String mPlacementId;
    private InterstitialAdListener mListener = null;
    private boolean mLoaded = false;
    private boolean mDestroyed = false;

    public InterstitialAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(mPlacementId)) {
                    mListener.onError(InterstitialAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill: empty placement id"));
                    return;
                }
                mLoaded = true;
                mListener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    /**
     * False unless loaded and not shown yet.
     */
    public boolean show() {
        if (!mLoaded || mDestroyed) {
            return false;
        }
        mLoaded = false;
        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = new TextView(mContext);
        view.setText("Facebook ad: " + mPlacementId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAdClicked(InterstitialAd.this);
                }
            }
        });
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (mListener != null) {
                    mListener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        dialog.show();
        if (mListener != null) {
            mListener.onInterstitialDisplayed(this);
            mListener.onLoggingImpression(this);
        }
        return true;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mLoaded = false;
    }
}
