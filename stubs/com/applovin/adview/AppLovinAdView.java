/*
 * Stand-in for AppLovin's banner view (com.applovin.adview), in stubs/: the real one shows
 * banners AppLovin's servers send. This one loads an ad of its zone through AppLovinAdService,
 * names the zone in its text, reports the ad's display once the view is shown, and a click on it.
 */
package com.applovin.adview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends TextView {
    private final String mZoneId;
    private AppLovinAd mAd = null;
    private boolean mDisplayed = false;
    private AppLovinAdLoadListener mLoadListener = null;
    private AppLovinAdDisplayListener mDisplayListener = null;
    private AppLovinAdClickListener mClickListener = null;

    public AppLovinAdView(String zoneId, Context context) {
        super(context);
        mZoneId = zoneId;
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAd != null && mClickListener != null) {
                    mClickListener.adClicked(mAd);
                }
            }
        });
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        mLoadListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        mDisplayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        mClickListener = listener;
    }

    public void loadNextAd() {
        AppLovinSdk.getInstance(getContext()).getAdService().loadNextAdForZoneId(mZoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                mAd = ad;
                mDisplayed = false;
                setText("AppLovin banner: " + ad.getZoneId());
                if (mLoadListener != null) {
                    mLoadListener.adReceived(ad);
                }
                checkDisplayed();
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (mLoadListener != null) {
                    mLoadListener.failedToReceiveAd(errorCode);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkDisplayed();
    }

    /**
     * Once the loaded ad is on screen (after layout), its display is reported, once per ad.
     */
    private void checkDisplayed() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mAd != null && !mDisplayed && isShown() && mDisplayListener != null) {
                    mDisplayed = true;
                    mDisplayListener.adDisplayed(mAd);
                }
            }
        });
    }

    public void destroy() {
        mAd = null;
        mLoadListener = null;
        mDisplayListener = null;
        mClickListener = null;
    }
}
