/*
 * Loads and shows one full-screen interstitial through one of two networks, chosen by
 * getPlatform(). For Facebook it builds its own InterstitialAd and keeps it in mFacebookAd. For
 * any other platform it asks AppLovinRouter to load an ad for the zone, then takes that ad back
 * from the router when shown. Every network callback becomes a call on the single listener given
 * at construction, passing this adapter so the listener can tell adapters apart. The expected
 * order is loadAd, then show after the loaded callback, then invalidate.
 */
package com.ixnotia.admediation.adapter;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ixnotia.admediation.AppLovinRouter;
import com.ixnotia.admediation.ConvertError;
import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * An AppLovin interstitial of one zone, loaded and taken through AppLovinRouter, or a Facebook
 * Audience Network interstitial of one placement id. Load and show callbacks go to the listener
 * (the placement).
 */
public class DGAdInterstitialAdapter extends DGAdAdapter {

    /**
     * Callbacks the owner receives; each one names the adapter that raised the event.
     */
    public interface DGAdInterstitialAdapterListener {
        void onInterstitialLoaded(DGAdInterstitialAdapter adapter);

        void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode errorCode);

        void onInterstitialShown(DGAdInterstitialAdapter adapter);

        void onInterstitialClicked(DGAdInterstitialAdapter adapter);

        void onInterstitialDismissed(DGAdInterstitialAdapter adapter);
    }

    /**
     * Set once at construction and called from every network callback without a null check, so a
     * listener must be supplied.
     */
    private final DGAdInterstitialAdapterListener mListener;
    /**
     * Set only by a Facebook load; show and invalidate use it to tell a Facebook adapter from an
     * AppLovin one.
     */
    private InterstitialAd mFacebookAd = null;

    public DGAdInterstitialAdapter(String platformId, Map<String, Object> info, DGAdType adType,
                                   DGAdInterstitialAdapterListener listener) {
        super(platformId, info, adType);
        mListener = listener;
    }

    /**
     * The router answers once per load; the zone's listener is dropped with the answer.
     */
    @Override
    public void loadAd() {
        // Facebook loads through its own SDK object and returns here, so the AppLovin router is
        // never touched for it.
        if (DGAdPlatform.Facebook == getPlatform()) {
            loadFacebookAd();
            return;
        }
        final String zoneId = sdkPlacementId();
        // The router's SDK is initialised before the load request, because the request goes
        // through the same router.
        AppLovinRouter.initSdk(DGAdUtils.getContext());
        AppLovinRouter.loadNextAdForZoneIdentifier(zoneId, DGAdUtils.getContext(), new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                // The zone's listener is removed before notifying, so a later load of the same
                // zone does not reach this callback.
                AppLovinRouter.removeListener(zoneId);
                mListener.onInterstitialLoaded(DGAdInterstitialAdapter.this);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                AppLovinRouter.removeListener(zoneId);
                // The router maps AppLovin's integer error code to the mediation's error code.
                mListener.onInterstitialFailed(DGAdInterstitialAdapter.this, AppLovinRouter.getErrorCode(errorCode));
            }
        });
    }

    /**
     * Facebook's impression is the placement's impression; its display is only logged.
     */
    private void loadFacebookAd() {
        // Each load creates a new InterstitialAd and replaces the previous reference without
        // destroying it here.
        mFacebookAd = new InterstitialAd(DGAdUtils.getContext(), sdkPlacementId());
        mFacebookAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                mListener.onInterstitialLoaded(DGAdInterstitialAdapter.this);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Facebook's numeric error code is converted with ConvertError, so the listener
                // gets the same error type as for AppLovin.
                mListener.onInterstitialFailed(DGAdInterstitialAdapter.this, ConvertError.fromFacebook(adError.getErrorCode()));
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                DGAdLog.d("DGAdInterstitialAdapter displayed: %s", sdkPlacementId());
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                mListener.onInterstitialShown(DGAdInterstitialAdapter.this);
            }

            @Override
            public void onAdClicked(Ad ad) {
                mListener.onInterstitialClicked(DGAdInterstitialAdapter.this);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                mListener.onInterstitialDismissed(DGAdInterstitialAdapter.this);
            }
        });
        mFacebookAd.loadAd();
    }

    /**
     * False when the router holds no ad of this zone any more, or the Facebook ad is not loaded.
     */
    public boolean show() {
        if (mFacebookAd != null) {
            // Only a Facebook load sets mFacebookAd, so this branch serves Facebook adapters and
            // everything below is AppLovin.
            return mFacebookAd.show();
        }
        // The router hands over the ad it loaded for this zone.
        AppLovinAd ad = AppLovinRouter.interstitialAdForZoneIdentifier(sdkPlacementId());
        if (ad == null) {
            DGAdLog.e("DGAdInterstitialAdapter show: no ad for %s", sdkPlacementId());
            return false;
        }
        // A new dialog is made for each show, so its display and click listeners belong to this
        // call only.
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinRouter.getSdk(), DGAdUtils.getContext());
        dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                mListener.onInterstitialShown(DGAdInterstitialAdapter.this);
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                mListener.onInterstitialDismissed(DGAdInterstitialAdapter.this);
            }
        });
        dialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                mListener.onInterstitialClicked(DGAdInterstitialAdapter.this);
            }
        });
        // True means rendering was requested; the shown event arrives later, through adDisplayed.
        dialog.showAndRender(ad);
        return true;
    }

    /**
     * Also destroys the Facebook ad.
     */
    @Override
    public void invalidate() {
        if (mFacebookAd != null) {
            // The Facebook ad is released before the base class's own invalidation.
            mFacebookAd.destroy();
        }
        super.invalidate();
    }
}
