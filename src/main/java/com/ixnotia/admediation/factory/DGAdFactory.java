package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

/**
 * Which networks this build can load which ad types from (the adapters in adapter/).
 */
public class DGAdFactory {

    /**
     * AppLovin: banners, interstitials (through AppLovinRouter) and rewarded video; Facebook:
     * interstitials and native ads. Other pairs are never requested.
     */
    public static boolean isAdSupported(DGAdPlatform platform, DGAdType adType) {
        if (DGAdPlatform.AppLovin == platform) {
            return adType.isBanner() || DGAdType.Interstitial == adType || DGAdType.RewardedVideo == adType;
        }
        return DGAdPlatform.Facebook == platform && (DGAdType.Interstitial == adType || DGAdType.Native == adType);
    }
}
