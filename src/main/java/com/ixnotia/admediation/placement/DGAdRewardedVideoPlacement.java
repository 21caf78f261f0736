/*
 * Mediates rewarded-video ads for one placement. Adapters built per platform report load, failure
 * and expiry here, and each report goes to the main cache manager or the subs cache manager,
 * whichever lists the platform id in its placement data. Showing pops a cached adapter, records it
 * as current, sets this placement as the global listener and the adapter as the global adapter,
 * then calls show. Playback events go to the placement listener. Close and playback error clear
 * the current adapter, and for subs adapters they also refresh both the interstitial and
 * rewarded-video cache data.
 */
package com.ixnotia.admediation.placement;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdRewardedVideoPlacement extends DGAdPlacement
        implements DGAdRewardedVideoAdapter.DGAdRewardedVideoAdapterListener {

    /**
     * Reset to false at every show and set to true on a click, so it reflects the video currently
     * being played.
     */
    private boolean mClicked = false;

    public DGAdRewardedVideoPlacement(String placement){super(placement);}

    private void showAdapter(DGAdAdapter adapter){
        if(adapter == null) {
            DGAdLog.e("DGAdRewardedVideoPlacement showAdapter:null");
            return;
        }

        // An invalidated adapter takes the playback-error path, so the listener hears
        // onRewardedVideoDidFailToPlay and the current adapter is cleared.
        if (adapter.isInvalidated()) {
            DGAdLog.e("DGAdRewardedVideoPlacement showAdapter:%s is invalidated!", adapter.getPlatformId());
            this.onRewardedVideoPlaybackError((DGAdRewardedVideoAdapter) adapter, DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            return;
        }

        DGAdLog.d("DGAdRewardedVideoPlacement showAdapter:%s", adapter.getPlatformId());

        this.mClicked = false;
        setCurrentAdapter(adapter);

        // Both globals are assigned before show() so they are in place when playback begins.
        DGAdRewardedVideoAdapter.setGlobalAdListener(this);
        final DGAdRewardedVideoAdapter adapterVideo = (DGAdRewardedVideoAdapter) adapter;
        DGAdRewardedVideoAdapter.UpdateGlobalAdapter(adapterVideo);
        if(mListener!=null){
            // Null is passed because a video has no native ad object.
            mListener.onPlacementWillImpression(this,adapter.getPlatformId(),null);
        }

        adapterVideo.show();
    }

    @Override
    public void showAD(boolean abTest){
        // The abTest argument is ignored: the superclass always gets false and a fresh adapter is
        // always popped. An empty cache yields null, which showAdapter logs.
        super.showAD(false);
        showAdapter(popCache());
    }

    @Override
    public void showADByPlatforms(long appConfigIds){
        super.showADByPlatforms(appConfigIds);
        DGAdAdapter adapter = popCache(appConfigIds);
        if(adapter!=null){
            showAdapter(adapter);
        }else{
            DGAdLog.e("showADByPlatforms no cache!");
        }
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId){
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        if(adapter!=null&&adapter.isInvalidated()) {
            onRewardedVideoLoadFailure((DGAdRewardedVideoAdapter)adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }
        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId){
        Map<String,Object> platformInfo = getPlatformInfo(platformId);
        return new DGAdRewardedVideoAdapter(platformId,platformInfo, getAdtype(),this);
    }

    @Override
    public void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter){
        DGAdLog.v("onRewardedVideoLoadSuccess:%s",adapter.getPlatformId());
        // Routing checks the main cache manager first, so a platform id listed in both goes to
        // main. An id in neither is only logged, yet the placement listener still hears
        // onPlacementFilled.
        if(getCacheMgr()!=null&&getCacheMgr().getPlacementData().contains(adapter.getPlatformId())){
            getCacheMgr().onAdRequestLoaded(adapter);
        }else if(getCacheMgrSubs()!=null&&getCacheMgrSubs().getPlacementData().contains(adapter.getPlatformId())){
            getCacheMgrSubs().onAdRequestLoaded(adapter);
        }else{
            DGAdLog.e("onRewardedVideoLoadSuccess:%s not belongs to %s",adapter.getPlatformId(),getPlacement());
        }

        if(mListener!=null)
            mListener.onPlacementFilled(this,adapter.getPlatformId());
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode){
        DGAdLog.v("onRewardedVideoLoadFailure:%s error:%s",adapter.getPlatformId(),errorCode);
        // Same routing as a successful load, but the placement listener is not told about load
        // failures.
        if(getCacheMgr()!=null&&getCacheMgr().getPlacementData().contains(adapter.getPlatformId())) {
            getCacheMgr().onAdRequestFailed(adapter,errorCode.toString());
        }else if(getCacheMgrSubs()!=null&&getCacheMgrSubs().getPlacementData().contains(adapter.getPlatformId())){
            getCacheMgrSubs().onAdRequestFailed(adapter,errorCode.toString());
        }else{
            DGAdLog.e("onRewardedVideoLoadFailure:%s not belongs to %s",adapter.getPlatformId(),getPlacement());
        }
    }

    @Override
    public void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter)
    {
        DGAdLog.v("onRewardedVideoStarted:%s", adapter.getPlatformId());
        if (mListener != null) {
            mListener.onPlacementImpression(this,adapter.getPlatformId(),null);
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onRewardedVideoPlaybackError:%s error:%s", adapter.getPlatformId(), errorCode);
        // Subs adapters refresh both the interstitial and rewarded-video cache data before the
        // listener is notified.
        if(adapter.getIsSubs()) {
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }
        if (mListener != null) {
            mListener.onRewardedVideoDidFailToPlay(this,adapter.getPlatformId());
        }
        // Cleared after notifying, so the listener still runs while the failed adapter is current.
        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter)
    {
        DGAdLog.v("onRewardedVideoClicked:%s", adapter.getPlatformId());
        this.mClicked = true;

        if (mListener != null) {
            mListener.onPlacementClick(this,adapter.getPlatformId(),null);
        }
    }

    @Override
    public void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter)
    {
        DGAdLog.v("onRewardedVideoClosed:%s", adapter.getPlatformId());
        // Same refresh as on a playback error, then the listener is told the video disappeared and
        // the current adapter is cleared.
        if(adapter.getIsSubs()) {
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }
        if (mListener != null) {
            mListener.onRewardedVideoDidDisappear(this,adapter.getPlatformId());
        }

        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoCompleted:%s", adapter.getPlatformId());
        if (mListener != null) {
            mListener.onRewardedVideoPlayCompleted(this,adapter.getPlatformId());
        }
    }

    @Override
    public void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter){
        DGAdLog.v("onRewardedVideoExpired:%s",adapter.getPlatformId());
        // Expiry is routed to whichever cache manager lists the platform, main first, so that
        // manager can drop the stale ad; no listener call is made.
        if(getCacheMgr()!=null&&getCacheMgr().getPlacementData().contains(adapter.getPlatformId())){
            getCacheMgr().onCacheExpired(adapter);
        }else if(getCacheMgrSubs()!=null&&getCacheMgrSubs().getPlacementData().contains(adapter.getPlatformId())){
            getCacheMgrSubs().onCacheExpired(adapter);
        }else{
            DGAdLog.e("onRewardedVideoExpired:%s not belongs to %s",adapter.getPlatformId(),getPlacement());
        }
    }

    /**
     * Cache notifications need no action for rewarded video.
     */
    @Override
    public void onAdapterCached(DGAdAdapter adapter) {
    }

}
