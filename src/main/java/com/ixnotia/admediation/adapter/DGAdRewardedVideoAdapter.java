/*
 * Loads AppLovin rewarded videos per zone and plays either those or IronSource demand-only
 * instances, turning each network's playback events into one listener interface. Load results go
 * to the adapter's own listener. Playback events go through two static fields shared by all
 * adapters, sGlobalListener and sGlobalAdapter, so the events name the adapter playing now. For
 * IronSource, each show installs a fresh listener on the IronSource SDK, and that listener also
 * forwards later IronSource load successes to DGAdMediationManager as load events.
 */
package com.ixnotia.admediation.adapter;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ixnotia.admediation.AppLovinRouter;
import com.ixnotia.admediation.ConvertError;
import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdEvent;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.HashMap;
import java.util.Map;

/**
 * An AppLovin rewarded video of one zone, or an IronSource2 video that IronSource loaded by itself
 * (its demand-only instance). Load results go to the adapter's own listener; playback callbacks go
 * to the global listener and adapter, which the placement sets before show.
 */
public class DGAdRewardedVideoAdapter extends DGAdAdapter {

    /**
     * Load callbacks reach the adapter's own listener; the playback callbacks are called on the
     * static global listener instead.
     */
    public interface DGAdRewardedVideoAdapterListener {
        void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode);

        void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode);

        void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter);
    }

    /**
     * Shared by all instances; every playback callback checks it for null, so events raised before
     * it is set are dropped.
     */
    private static DGAdRewardedVideoAdapterListener sGlobalListener = null;
    /**
     * Playback callbacks pass this value rather than the adapter that called show, so events name
     * whichever adapter was set last.
     */
    private static DGAdRewardedVideoAdapter sGlobalAdapter = null;

    public static void setGlobalAdListener(DGAdRewardedVideoAdapterListener listener) {
        sGlobalListener = listener;
    }

    /**
     * The adapter whose video plays now; playback callbacks name it.
     */
    public static void UpdateGlobalAdapter(DGAdRewardedVideoAdapter adapter) {
        sGlobalAdapter = adapter;
    }

    private final DGAdRewardedVideoAdapterListener mListener;
    /**
     * Null until loadAd; show treats null like an ad that is not ready.
     */
    private AppLovinIncentivizedInterstitial mAd = null;

    public DGAdRewardedVideoAdapter(String platformId, Map<String, Object> info, DGAdType adType,
                                    DGAdRewardedVideoAdapterListener listener) {
        super(platformId, info, adType);
        mListener = listener;
    }

    @Override
    public void loadAd() {
        // The router's SDK must exist before create, which takes it from AppLovinRouter.getSdk().
        AppLovinRouter.initSdk(DGAdUtils.getContext());
        // Each load creates a new AppLovin object for the zone, replacing the previous one.
        mAd = AppLovinIncentivizedInterstitial.create(sdkPlacementId(), AppLovinRouter.getSdk());
        mAd.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                mListener.onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter.this);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                mListener.onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter.this, AppLovinRouter.getErrorCode(errorCode));
            }
        });
    }

    /**
     * Without a loaded AppLovin video (or one already played) playback fails at once with
     * VIDEO_NOT_AVAILABLE. IronSource shows its own instance and tells its refusal itself.
     */
    public void show() {
        if (DGAdPlatform.IronSource2 == getPlatform()) {
            // A new listener is installed on every IronSource show before the show call, so its
            // callbacks are in place when playback starts.
            IronSource.setISDemandOnlyRewardedVideoListener(new IronSourceShowListener());
            IronSource.showISDemandOnlyRewardedVideo(sdkPlacementId());
            return;
        }
        if (mAd == null || !mAd.isAdReadyToDisplay()) {
            if (sGlobalListener != null) {
                // Unlike the other playback events, this failure names this adapter, not
                // sGlobalAdapter.
                sGlobalListener.onRewardedVideoPlaybackError(this, DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
            return;
        }
        mAd.show(DGAdUtils.getContext(), new AppLovinAdVideoPlaybackListener() {
            @Override
            public void videoPlaybackBegan(AppLovinAd ad) {
                if (sGlobalListener != null) {
                    sGlobalListener.onRewardedVideoStarted(sGlobalAdapter);
                }
            }

            @Override
            public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
                // Completed is reported only when AppLovin says the video was fully watched; a
                // partial view, for example percentViewed 60 with fullyWatched false, produces no
                // completed call.
                if (fullyWatched && sGlobalListener != null) {
                    sGlobalListener.onRewardedVideoCompleted(sGlobalAdapter);
                }
            }
        }, new AppLovinAdDisplayListener() {
            // Start is already reported from videoPlaybackBegan, so the display callback adds
            // nothing.
            @Override
            public void adDisplayed(AppLovinAd ad) {
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                if (sGlobalListener != null) {
                    sGlobalListener.onRewardedVideoClosed(sGlobalAdapter);
                }
            }
        }, new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                if (sGlobalListener != null) {
                    sGlobalListener.onRewardedVideoClicked(sGlobalAdapter);
                }
            }
        });
    }

    /**
     * IronSource's show callbacks reach the placement as AppLovin's do. IronSource has one
     * listener, so loads it makes later are handed to the manager, as the game's plugin did.
     */
    private static class IronSourceShowListener implements ISDemandOnlyRewardedVideoListener {
        @Override
        public void onRewardedVideoAdLoadSuccess(String instanceId) {
            // The loaded instance id goes under DGAdConfig's placement key for IronSource2,
            // building the info map the load event carries.
            Map<String, Object> info = new HashMap<>();
            info.put(DGAdConfig.getSdkPlacmentKey(DGAdPlatform.IronSource2), instanceId);
            DGAdMediationManager.getInstance().onAdDidLoadEvent(new DGAdEvent(DGAdType.RewardedVideo, DGAdPlatform.IronSource2, info));
        }

        /**
         * Load failures that reach this listener are ignored.
         */
        @Override
        public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError error) {
        }

        @Override
        public void onRewardedVideoAdOpened(String instanceId) {
            if (sGlobalListener != null) {
                sGlobalListener.onRewardedVideoStarted(sGlobalAdapter);
            }
        }

        @Override
        public void onRewardedVideoAdClosed(String instanceId) {
            if (sGlobalListener != null) {
                sGlobalListener.onRewardedVideoClosed(sGlobalAdapter);
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error) {
            if (sGlobalListener != null) {
                // IronSource's integer code is mapped by ConvertError to the mediation's error
                // code.
                sGlobalListener.onRewardedVideoPlaybackError(sGlobalAdapter, ConvertError.fromIronSource(error.getErrorCode()));
            }
        }

        @Override
        public void onRewardedVideoAdClicked(String instanceId) {
            if (sGlobalListener != null) {
                sGlobalListener.onRewardedVideoClicked(sGlobalAdapter);
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(String instanceId) {
            // Completion comes from the reward callback, not from close; an instance closed
            // without a reward reports only closed.
            if (sGlobalListener != null) {
                sGlobalListener.onRewardedVideoCompleted(sGlobalAdapter);
            }
        }
    }
}
