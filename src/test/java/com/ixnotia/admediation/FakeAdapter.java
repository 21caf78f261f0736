package com.ixnotia.admediation;

import android.os.Handler;
import android.os.Looper;

import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdType;

import java.util.HashMap;
import java.util.Map;

/**
 * An adapter whose network answers every load with a fill on the main looper, through the cache
 * manager when one is set.
 */
class FakeAdapter extends DGAdAdapter {
    int loads = 0;
    DGAdCacheMgr mgr = null;

    FakeAdapter(String platformId, Map<String, Object> info, DGAdType adType) {
        super(platformId, info, adType);
    }

    static FakeAdapter of(String platformId, String sdkId, DGAdType adType, DGAdCacheGroupGrade grade, double price) {
        Map<String, Object> info = new HashMap<>();
        info.put(DGAdConfig.getSdkPlacmentKey(DGAdConfig.getAdPlatform(platformId)), sdkId);
        FakeAdapter adapter = new FakeAdapter(platformId, info, adType);
        adapter.setGrade(grade);
        adapter.setPrice(price);
        return adapter;
    }

    @Override
    public void loadAd() {
        loads++;
        if (mgr != null) {
            new Handler(Looper.getMainLooper()).post(() -> mgr.onAdRequestLoaded(this));
        }
    }
}
