/*
 * Shows one cached interstitial at a time and turns its adapter's callbacks into placement events.
 * A show pops an adapter from the cache, makes it the current adapter and asks it to play. A
 * refused show or a dismissal clears the current adapter again. Load results go first to whichever
 * cache manager, main or subs, lists the adapter's platform, and then to the placement listener.
 * Dismissing an adapter marked as subs refreshes both the interstitial and rewarded video caches.
 */
package com.ixnotia.admediation.placement;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdCacheMgr;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdInterstitialAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * Shows cached interstitials one at a time; the adapter's callbacks become placement events.
 */
public class DGAdInterstitialPlacement extends DGAdPlacement
        implements DGAdInterstitialAdapter.DGAdInterstitialAdapterListener {

    public DGAdInterstitialPlacement(String placement) {
        super(placement);
    }

    /**
     * An empty cache gives null, which is only logged; an adapter whose ad is gone is released.
     */
    private void showAdapter(DGAdAdapter adapter) {
        if (adapter == null || adapter.isInvalidated()) {
            DGAdLog.e("DGAdInterstitialPlacement showAdapter: no usable ad");
            return;
        }
        // Set before show so the adapter is current while it plays. The listener hears of the
        // coming impression before the ad is asked to play, with no view because the ad is full
        // screen.
        setCurrentAdapter(adapter);
        if (mListener != null) {
            mListener.onPlacementWillImpression(this, adapter.getPlatformId(), null);
        }
        // A false return means nothing was shown, so the current adapter is cleared at once.
        if (!((DGAdInterstitialAdapter) adapter).show()) {
            setCurrentAdapter(null);
        }
    }

    @Override
    public void showAD(boolean abTest) {
        super.showAD(abTest);
        showAdapter(popCache());
    }

    @Override
    public void showADByPlatforms(long appConfigIds) {
        super.showADByPlatforms(appConfigIds);
        // Same as showAD, except that the pop is narrowed by appConfigIds.
        showAdapter(popCache(appConfigIds));
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        // An invalidated adapter is reported as an ADAPTER_NOT_FOUND failure so that its cache
        // manager records it. The caller gets null, as if no adapter existed.
        if (adapter != null && adapter.isInvalidated()) {
            onInterstitialFailed((DGAdInterstitialAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }
        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        Map<String, Object> platformInfo = getPlatformInfo(platformId);
        return new DGAdInterstitialAdapter(platformId, platformInfo, getAdtype(), this);
    }

    /**
     * The cache manager whose data lists the platform: the main one first, then subs.
     */
    private DGAdCacheMgr cacheMgrFor(DGAdAdapter adapter) {
        // A platform listed in both managers goes to the main one.
        if (getCacheMgr() != null && getCacheMgr().getPlacementData().contains(adapter.getPlatformId())) {
            return getCacheMgr();
        }
        if (getCacheMgrSubs() != null && getCacheMgrSubs().getPlacementData().contains(adapter.getPlatformId())) {
            return getCacheMgrSubs();
        }
        // With no owner the cache report is skipped, but loaded callbacks still reach the
        // listener.
        DGAdLog.e("%s not belongs to %s", adapter.getPlatformId(), getPlacement());
        return null;
    }

    @Override
    public void onInterstitialLoaded(DGAdInterstitialAdapter adapter) {
        DGAdCacheMgr mgr = cacheMgrFor(adapter);
        if (mgr != null) {
            mgr.onAdRequestLoaded(adapter);
        }
        if (mListener != null) {
            mListener.onPlacementFilled(this, adapter.getPlatformId());
        }
    }

    @Override
    public void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onInterstitialFailed:%s error:%s", adapter.getPlatformId(), errorCode);
        DGAdCacheMgr mgr = cacheMgrFor(adapter);
        if (mgr != null) {
            mgr.onAdRequestFailed(adapter, errorCode.toString());
        }
    }

    @Override
    public void onInterstitialShown(DGAdInterstitialAdapter adapter) {
        if (mListener != null) {
            mListener.onPlacementImpression(this, adapter.getPlatformId(), null);
        }
    }

    @Override
    public void onInterstitialClicked(DGAdInterstitialAdapter adapter) {
        if (mListener != null) {
            mListener.onPlacementClick(this, adapter.getPlatformId(), null);
        }
    }

    /**
     * As for rewarded video, closing a subs ad refreshes the full-screen caches.
     */
    @Override
    public void onInterstitialDismissed(DGAdInterstitialAdapter adapter) {
        if (adapter.getIsSubs()) {
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }
        if (mListener != null) {
            mListener.onInterstitialDismissed(this, adapter.getPlatformId());
        }
        // Cleared after the listener call, so the current adapter is still set while the listener
        // is told of the dismissal.
        setCurrentAdapter(null);
    }
}
