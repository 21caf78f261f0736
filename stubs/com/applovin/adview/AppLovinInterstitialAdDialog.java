/*
 * Stand-in for AppLovin's full-screen ad dialog (com.applovin.adview), in stubs/: the real one
 * plays the ad AppLovin's servers sent. This one shows a full-screen dialog naming the ad's zone,
 * reports its display at once, a click on it, and after the ad's length on the main looper's
 * clock closes it and reports that.
 */
package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public class AppLovinInterstitialAdDialog {
    /**
     * How long an interstitial stays on screen.
     */
    public static final long INTERSTITIAL_MS = 5000;

    private final Context mContext;
    private AppLovinAdDisplayListener mDisplayListener = null;
    private AppLovinAdClickListener mClickListener = null;

    AppLovinInterstitialAdDialog(Context context) {
        mContext = context;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        mDisplayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        mClickListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        play(ad, null, INTERSTITIAL_MS);
    }

    /**
     * A video also reports its start, and its full view before it closes.
     */
    void play(final AppLovinAd ad, final AppLovinAdVideoPlaybackListener playback, long lengthMs) {
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = new TextView(mContext);
        view.setText("AppLovin ad: " + ad.getZoneId());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.adClicked(ad);
                }
            }
        });
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
        if (mDisplayListener != null) {
            mDisplayListener.adDisplayed(ad);
        }
        if (playback != null) {
            playback.videoPlaybackBegan(ad);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playback != null) {
                    playback.videoPlaybackEnded(ad, 100, true);
                }
                dialog.dismiss();
                if (mDisplayListener != null) {
                    mDisplayListener.adHidden(ad);
                }
            }
        }, lengthMs);
    }
}
