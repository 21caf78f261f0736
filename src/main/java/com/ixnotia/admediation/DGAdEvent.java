package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * An ad event a network reports by itself (an ad it loaded on its own): the ad type, the network,
 * and its info, which names the SDK placement id under DGAdConfig.getSdkPlacmentKey.
 */
public class DGAdEvent {
    private final DGAdType mAdType;
    private final DGAdPlatform mAdPlatform;
    private final Map<String, Object> mInfo;

    public DGAdEvent(DGAdType adType, DGAdPlatform adPlatform, Map<String, Object> info) {
        mAdType = adType;
        mAdPlatform = adPlatform;
        mInfo = info;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public DGAdPlatform getAdPlatform() {
        return mAdPlatform;
    }

    public Map<String, Object> getInfo() {
        return mInfo;
    }
}
