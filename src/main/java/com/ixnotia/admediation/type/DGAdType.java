package com.ixnotia.admediation.type;

/**
 * Ad type of a placement. DGAdConfig.getAdType maps placement names onto these.
 */
public enum DGAdType {
    Unknown,
    Banner,
    Hbanner,
    Bbanner,
    Interstitial,
    RewardedVideo,
    Native;

    /**
     * Banner, Hbanner and Bbanner are banners.
     */
    public boolean isBanner() {
        return Banner == this || Hbanner == this || Bbanner == this;
    }
}
