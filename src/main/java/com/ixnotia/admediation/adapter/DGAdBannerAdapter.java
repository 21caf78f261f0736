/*
 * Wraps one AppLovin banner view for a zone. loadAd initialises the SDK, builds a view for the
 * configured SDK placement id, attaches load, display and click listeners that forward to the
 * placement, and asks for the next ad. The view sits in mAdView from loadAd until invalidate,
 * which removes and destroys it before the base cleanup runs.
 */
package com.ixnotia.admediation.adapter;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.ixnotia.admediation.AppLovinRouter;
import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * An AppLovin banner view of one zone. Its load, impression and click go to the listener (the
 * placement).
 */
public class DGAdBannerAdapter extends DGAdAdapter {

    public interface DGAdBannerAdapterListener {
        void onBannerLoaded(DGAdBannerAdapter adapter);

        void onBannerFailed(DGAdBannerAdapter adapter, DGAdErrorCode errorCode);

        void onBannerImpression(DGAdBannerAdapter adapter);

        void onBannerClicked(DGAdBannerAdapter adapter);
    }

    private final DGAdBannerAdapterListener mListener;
    private AppLovinAdView mAdView = null;

    public DGAdBannerAdapter(String platformId, Map<String, Object> info, DGAdType adType,
                             DGAdBannerAdapterListener listener) {
        super(platformId, info, adType);
        mListener = listener;
    }

    @Override
    public void loadAd() {
        // The SDK is initialised on each load, before the view is built with the zone from
        // sdkPlacementId.
        AppLovinRouter.initSdk(DGAdUtils.getContext());
        mAdView = new AppLovinAdView(sdkPlacementId(), DGAdUtils.getContext());
        mAdView.setAdLoadListener(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                mListener.onBannerLoaded(DGAdBannerAdapter.this);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                // AppLovin's integer error is mapped to a DGAdErrorCode before the placement hears
                // of it.
                mListener.onBannerFailed(DGAdBannerAdapter.this, AppLovinRouter.getErrorCode(errorCode));
            }
        });
        mAdView.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                // The impression is reported when AppLovin displays the ad, not when it loads.
                mListener.onBannerImpression(DGAdBannerAdapter.this);
            }

            // Hiding is not forwarded, so the placement hears nothing when the banner leaves the
            // screen.
            @Override
            public void adHidden(AppLovinAd ad) {
            }
        });
        mAdView.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                mListener.onBannerClicked(DGAdBannerAdapter.this);
            }
        });
        // All three listeners are attached before the load starts, so no callback of this load can
        // come before them.
        mAdView.loadNextAd();
    }

    /**
     * The banner view; null until loadAd.
     */
    public AppLovinAdView getAdView() {
        return mAdView;
    }

    /**
     * Takes the view off the screen and stops its callbacks.
     */
    @Override
    public void invalidate() {
        if (mAdView != null) {
            DGAdUtils.removeView(mAdView);
            // The view comes off the screen before it is destroyed. The base invalidate runs last,
            // even when loadAd never ran.
            mAdView.destroy();
        }
        super.invalidate();
    }
}
