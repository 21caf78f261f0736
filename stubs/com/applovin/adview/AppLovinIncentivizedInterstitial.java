/*
 * Stand-in for AppLovin's rewarded video (com.applovin.adview), in stubs/: the real one plays a
 * video AppLovin's servers sent. This one preloads an ad of its zone through AppLovinAdService
 * and plays it in an AppLovinInterstitialAdDialog that reports the video's start, and its full
 * view and close when the video's length has passed on the main looper's clock.
 */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial {
    /**
     * How long a rewarded video plays.
     */
    public static final long VIDEO_MS = 15000;

    private final String mZoneId;
    private final AppLovinSdk mSdk;
    private AppLovinAd mAd = null;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        mZoneId = zoneId;
        mSdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public void preload(final AppLovinAdLoadListener listener) {
        mSdk.getAdService().loadNextAdForZoneId(mZoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                mAd = ad;
                listener.adReceived(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                listener.failedToReceiveAd(errorCode);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return mAd != null;
    }

    /**
     * Plays the preloaded ad once; it is used up.
     */
    public void show(Context context, AppLovinAdVideoPlaybackListener playback,
                     AppLovinAdDisplayListener display, AppLovinAdClickListener click) {
        AppLovinAd ad = mAd;
        mAd = null;
        AppLovinInterstitialAdDialog dialog = new AppLovinInterstitialAdDialog(context);
        dialog.setAdDisplayListener(display);
        dialog.setAdClickListener(click);
        dialog.play(ad, playback, VIDEO_MS);
    }
}
