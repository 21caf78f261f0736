/*
 * Runs a waterfall of ad requests for one ad type over an ordered list of platforms and keeps each
 * loaded ad in the shared DGAdCacheDataBase. In automatic mode, launch (after an optional
 * start-delay timer) runs a timer that replaces itself on each tick; each tick calls cacheNext,
 * which sends at most one request and then sets the delay before the next tick. Manual mode is
 * always used for banners and has no timers, so the caller drives it through loadAd. Requests go
 * through DGAdRequestMgr, which calls back into this group; the group caches loaded adapters and
 * forwards results to its own Listener. setPlacementData must be called before the group is
 * launched or its cache is queried, because those paths map platform ids to SDK ids through it.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;

public class DGAdCacheGroup implements DGAdRequest.Listener {

    /**
     * Request timeout of 5000 ms, used only in automatic mode; manual requests get 0.
     */
    private static final long sTimeout = 1000*5;
    /**
     * Death timeout of 10000 ms, used only in automatic mode; manual requests get 0.
     */
    private static final long sDeathTimeout = 1000*10;
    /**
     * The waterfall order is the strategy's platform list, and a banner ad type forces manual
     * mode.
     */
    public static DGAdCacheGroup build(DGAdType adType, DGAdStrategy strategy, DGAdRequestMgr reqMgr, Listener listener) {
        DGAdCacheGroup group = new DGAdCacheGroup();
        group.mAdType = adType;
        group.mStrategy = strategy;
        group.mListener = listener;
        group.mRequestMgr = reqMgr;
        group.mPlatforms = strategy.getPlatforms();
        group.mManual = adType.isBanner();  //banner永远是手动模式
        return group;
    }

    private DGAdType mAdType;
    private DGAdStrategy mStrategy;
    private Listener mListener;
    private DGAdRequestMgr mRequestMgr;
    private DGAdPlacementData mPlacementData;
    private ArrayList<String> mPlatforms;
    private boolean mRunning = false;
    /**
     * When true, a request timeout is reported as a failure and the request is invalidated; when
     * false, timeouts are ignored here.
     */
    private boolean mDiscardTimeout = false;
    /**
     * Set by any load or failure callback, and also by shouldCache() while a low-grade
     * interstitial or rewarded group is paused.
     */
    private boolean mResponsed = false;  //有响应过
    private boolean mManual = false;
    /**
     * Becomes true once a manual pass reaches the end of the list, and blocks loadAd until it is
     * called with retry.
     */
    private boolean mManualRound = false;
    /**
     * Position of the next platform to try; skipped platforms still move it forward.
     */
    private int mIndex = 0;
    /**
     * Delay in ms for the next schedule tick, set by _launch and cacheNext.
     */
    private long mDelay = 0;
    private DGAdTimer mScheduleTimer = null;
    private DGAdTimer mLaunchTimer = null;

    public boolean isRuning() {return mRunning;}
    public boolean isResponsed() {return mResponsed;}
    public boolean isManual() {return mManual;}
    public boolean isManualRound() {return mManualRound;}
    /**
     * Does nothing while already running. In manual mode it only marks the group as running. The
     * start timer clears its own field before calling _launch, so a later resume starts the
     * schedule instead of waiting on a timer that has already fired.
     */
    public void launch() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        if (isManual()) {
            return; //手动模式
        }

        if (mStrategy.getStartInterval() > 0) {
            if (null == mLaunchTimer) {
                DGAdLog.d("launch delay:%d %s", mStrategy.getStartInterval(), mStrategy.getGrade());
                mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable(){
                    public void run(DGAdTimer timer) {
                        mLaunchTimer = null;
                        _launch();
                    }
                }, mStrategy.getStartInterval(), false);
                mLaunchTimer.scheduleNow();
            }
        } else {
            this._launch();
        }
    }
    /**
     * Keeps mRunning true. The pending schedule timer is thrown away, so resume starts a fresh
     * tick with the full mDelay and the elapsed part of the old tick is lost.
     */
    public void pause() {
        if (!mRunning) {
            return;
        }
        if (null != mLaunchTimer) {
            mLaunchTimer.pause();
        }
        stopSchedule();
    }
    /**
     * While the start timer is still pending, only that timer is resumed, because _launch starts
     * the schedule when it fires.
     */
    public void resume() {
        if (!mRunning) {
            return;
        }
        if (null != mLaunchTimer) {
            mLaunchTimer.resume();
        } else {
            startSchedule();
        }
    }
    /**
     * Cancels both timers and every request this group gave to the manager; ads already cached
     * stay in the database.
     */
    public void stop() {
        stopSchedule();
        if (null != mLaunchTimer) {
            mLaunchTimer.invalidate();
            mLaunchTimer = null;
        }
        mRunning = false;
        mRequestMgr.cancelAllRequestByLisener(this);
    }

    /**
     * Also invalidates every cached adapter for this group's platforms and drops the request
     * manager reference.
     */
    public void invalidate() {
        stop();
        drainCache();
        mRequestMgr = null;
    }

    /**
     * Example with platforms [A,B,C]: A is not eligible and B is, so the index goes 0 to 2 and B
     * is requested. The next call returns without action while B is cached or in flight, and after
     * that it tries C. Once the index reaches 3 it resets to 0 and mManualRound is set, even when
     * C was just requested.
     */
    public void loadAd(boolean retry) {
        if (!isManual()) {
            DGAdLog.e("只有手动模式下才支持!");
            return;
        }
        if (retry) {
            mIndex = 0;
            mManualRound = false;
        } else if(mManualRound) {
            DGAdLog.e("瀑布流已经全部加载失败!");
            return;
        }

        if (shouldCache()) {
            while (mIndex < mPlatforms.size()) {
                String id = mPlatforms.get(mIndex++);
                if (cachePlatform(id)) {
                    DGAdLog.d("loadAd:index=%d,platformId=%s", mIndex - 1, id);
                    break;
                }
            }

            // The round ends both when the last platform was requested and when no platform
            // qualified.
            if (mIndex >= mPlatforms.size()) {
                mIndex = 0;
                mManualRound = true;
            }
        } else {
            DGAdLog.d("loadAd: should not cache now!");
        }
    }

    /**
     * True if any platform's SDK id has a cache entry for this ad type.
     */
    public boolean hasCached() {
        for (String id : mPlatforms) {
            String rid = mPlacementData.getSdkId(id);
            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, rid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check, limited to platforms whose DGAdConfig entry reports isPlatformHit for the given
     * value.
     */
    public boolean hasCacheByPlatforms(long platforms) {
        for(int i = 0; i < mPlatforms.size(); i++) {
            String platformId = mPlatforms.get(i);
            if (DGAdConfig.getAdPlatform(platformId).isPlatformHit(platforms)) {
                String rid = mPlacementData.getSdkId(platformId);
                if (DGAdCacheDataBase.getInstance().hasCache(mAdType, rid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts platforms that have a cache entry, not the number of cached ads.
     */
    public int getCacheCount() {
        int cnt = 0;
        for (String id : mPlatforms) {
            String rid = mPlacementData.getSdkId(id);
            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, rid)) {
                ++cnt;
            }
        }
        return cnt;
    }

    /**
     * Platforms are scanned in waterfall order, so earlier platforms win; returns null when
     * nothing is cached.
     */
    public DGAdAdapter popCache() {
        for(int i = 0; i < mPlatforms.size(); i++) {
            String platformId = mPlatforms.get(i);
            String rid = mPlacementData.getSdkId(platformId);
            DGAdAdapter adapter = DGAdCacheDataBase.getInstance().popCache(mAdType, rid);
            if(null != adapter) {
                return adapter;
            }
        }

        DGAdLog.e("popCache empty!");
        return null;
    }

    /**
     * Filtered like hasCacheByPlatforms; returns null without logging when nothing matches.
     */
    public DGAdAdapter popCacheByPlatforms(long platforms) {
        for(int i = 0; i < mPlatforms.size(); i++) {
            String platformId = mPlatforms.get(i);
            if (DGAdConfig.getAdPlatform(platformId).isPlatformHit(platforms)) {
                String rid = mPlacementData.getSdkId(platformId);
                DGAdAdapter adapter = DGAdCacheDataBase.getInstance().popCache(mAdType, rid);
                if (null != adapter) {
                    return adapter;
                }
            }
        }
        return null;
    }

    public DGAdStrategy getStrategy() {return mStrategy;}
    public ArrayList<String> getPlatforms() {return mPlatforms;}
    public Listener getListener() {return mListener;}
    public void setPlacementData(DGAdPlacementData placementData) {mPlacementData = placementData;}

    public boolean getDiscardTimeout() {return mDiscardTimeout;}
    public void setDiscardTimeout(boolean discard) {mDiscardTimeout = discard;}

    public boolean isSubs() {return mPlacementData.isSubs();}

    /**
     * Removes and invalidates every cached adapter for the group's platforms.
     */
    private void drainCache() {
        for(String id : mPlatforms) {
            String rid = mPlacementData.getSdkId(id);
            ArrayList<DGAdAdapter> adapters = DGAdCacheDataBase.getInstance().popAllCaches(mAdType, rid);
            if(null != adapters) {
                for(int i = 0; i < adapters.size(); i++) {
                    adapters.get(i).invalidate();
                }
            }
        }
    }

    /**
     * With an empty platform list, no timer is ever started. Otherwise the waterfall restarts at
     * index 0 and onSchedule is called directly, so the first request goes out at once and the
     * timer takes over after it.
     */
    private void _launch() {
        if (mPlatforms.isEmpty()) {
            DGAdLog.e("_launch: no platforms!");
            return;
        }
        mIndex = 0;
        mDelay = mStrategy.getRequestInterval();
        onSchedule(null);
    }

    /**
     * The null check prevents two schedule timers from running at once.
     */
    private void startSchedule() {
        if (isManual()) {
            return; //手动模式不适用
        }
        if (null == mScheduleTimer) {
            DGAdLog.d("startSchedual with delay:%d", mDelay);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                public void run(DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mDelay, false);
            mScheduleTimer.scheduleNow();
        }
    }

    /**
     * cacheNext runs first because it sets mDelay; the timer is then rebuilt so the next tick uses
     * that new delay.
     */
    private void onSchedule(DGAdTimer timer) {
        cacheNext();
        stopSchedule();
        startSchedule();
    }

    private void stopSchedule() {
        if (null != mScheduleTimer) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    private void pushCache(DGAdAdapter adapter) {
        DGAdCacheDataBase.getInstance().pushCache(adapter);
    }

    private boolean isOnCache(String platform) {
        String rid = mPlacementData.getSdkId(platform);
        return DGAdCacheDataBase.getInstance().hasCache(mAdType, rid);
    }

    private boolean isOnRequest(String platform) {
        String rid = mPlacementData.getSdkId(platform);
        return mRequestMgr.hasRequest(rid);
    }

    /**
     * In automatic mode with saturation 2 and platforms A and B cached, getCacheCount() is 2 and
     * this returns false. With no saturation set, it returns true while any platform has no cache
     * entry. In manual mode it returns true only when no platform has a cache entry or a pending
     * request.
     */
    private boolean shouldCache() {
        if (!mRunning) {
            return false;
        }
        if (null != mListener && mListener.isPaused(this)) {
            if ((DGAdType.Interstitial == mAdType || DGAdType.RewardedVideo == mAdType)
                    && DGAdCacheGroupGrade.Low == mStrategy.getGrade()) {
                //暂停时低档插屏/激励视频视为已响应
                mResponsed = true;
            }

            return false;
        }
        if (isManual()) {  //手动模式下特别的逻辑，一次只加载一个瀑布流
            for (int i = 0; i < mPlatforms.size(); ++i) {
                if (isOnCache(mPlatforms.get(i)) || isOnRequest(mPlatforms.get(i))) {
                    return false;
                }
            }
            return true;
        } else {
            if(mStrategy.getSaturation() > 0) {
                return getCacheCount() < mStrategy.getSaturation();
            }

            for (int i = 0; i < mPlatforms.size(); ++i) {
                if (!isOnCache(mPlatforms.get(i))) {
                    return true;
                }
            }

            DGAdLog.d("mPlatforms=%d", mPlatforms.size());
            return false;
        }
    }

    /**
     * Interstitial and rewarded ids that DGAdAdapter reports as in use are skipped. A platform
     * qualifies only with no cache entry, no pending request and the Listener's approval, so a
     * null Listener means false.
     */
    private boolean shouldCache(String platform) {
        String rid = mPlacementData.getSdkId(platform);
        if((DGAdType.Interstitial == mAdType || DGAdType.RewardedVideo == mAdType)
                && DGAdAdapter.isIdInUse(rid)){
            return false;
        }

        if (!isOnCache(platform) && !isOnRequest(platform)) {
            if (null != mListener) {
                return mListener.shouldCache(platform);
            }
        }

        return false;
    }

    /**
     * Example: request interval 2000, delay multiple 1500 and something cached gives
     * 2000*1500/1000 = 3000 ms. A multiple of 1000 or less, or an empty cache, keeps the plain
     * request interval.
     */
    private void cacheNext() {
        if (!shouldCache()) {
            return;
        }
        while (mIndex < mPlatforms.size()) {
            if (cachePlatform(mPlatforms.get(mIndex++))) {
                break;
            }
        }

        if (mIndex < mPlatforms.size()) {
            if(mStrategy.getDelayMultiple() > 1000 && hasCached()){
                mDelay = mStrategy.getRequestInterval() * mStrategy.getDelayMultiple() / 1000;
                DGAdLog.d("cacheNext delay: %s %d x %d -> %d", mAdType, mStrategy.getRequestInterval(), mStrategy.getDelayMultiple(), mDelay);
            }else{
                mDelay = mStrategy.getRequestInterval();
            }
        } else {
            // End of the list: the next tick starts again at the first platform after the round
            // interval.
            mIndex = 0;
            //一轮结束
            mDelay = mStrategy.getRoundInterval();
        }
    }

    /**
     * Returns true only when a request was handed to the manager. The request id is the platform's
     * SDK id, and isOnRequest, cache lookups and onRequestWillSent all use that same key.
     */
    private boolean cachePlatform(String platform) {
        if (shouldCache(platform)) {
            DGAdLog.d("cachePlatform:%s, ad=%s", platform, mAdType);
            DGAdAdapter adapter = mListener.adapterForPlatform(platform);
            if(null != adapter) {
                adapter.setIsSubs(mPlacementData.isSubs());
                adapter.setGrade(mStrategy.getGrade());
                adapter.setPrice(mPlacementData.getPrice(platform));
                adapter.setFrozenMs(mStrategy.getFrozenMs());
                adapter.setFrozenReqNums(mStrategy.getFrozenReqNums());
                DGAdRequest request = DGAdRequest.build(adapter, this, isManual()?0:sTimeout, isManual()?0:sDeathTimeout);
                request.setRequestId(mPlacementData.getSdkId(platform));
                mRequestMgr.addRequest(request);
                return true;
            } else {
                DGAdLog.e("adapterForPlatform %s is null!", platform);
            }
        }
        return false;
    }

    /**
     * The adapter is cached before the Listener is told, so the Listener can already pop it.
     * Clearing it from the request afterwards leaves the cache as its only holder here.
     */
    public void onRequestLoaded(DGAdRequest request) {
        mResponsed = true;
        pushCache(request.getAdapter());
        if (null != mListener) {
            mListener.onRequestLoaded(request);
        }
        request.setAdapter(null);
    }

    /**
     * The Listener is told before the request is invalidated, so it can still read the request.
     */
    public void onRequestFailed(DGAdRequest request, String error) {
        mResponsed = true;
        if (null != mListener) {
            mListener.onRequestFailed(request, error);
        }
        request.invalidate();
    }

    /**
     * Checked just before sending, in this order: an interstitial or rewarded adapter in use means
     * Skip, an existing cache entry means Discard, a frozen SDK placement means Skip, and a
     * Listener veto means Discard.
     */
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        if((DGAdType.Interstitial == mAdType || DGAdType.RewardedVideo == mAdType) &&
                DGAdAdapter.isInUse(request.getAdapter())){
            return DGAdRequest.Code.Skip;
        }
        if(DGAdCacheDataBase.getInstance().hasCache(mAdType, request.getRequestId())) {
            return DGAdRequest.Code.Discard;
        }
        if(DGAdAdapter.getSdkFrozenMs(request.getAdapter().sdkPlacementId()) > 0){
            return DGAdRequest.Code.Skip;
        }
        if (null != mListener) {
            if (!mListener.shouldCacheAdpater(request.getAdapter())) {
                return DGAdRequest.Code.Discard;
            }
        }
        return DGAdRequest.Code.Send;
    }

    public void onRequestDiscarded(DGAdRequest request) {
        request.invalidate();
    }

    /**
     * Without mDiscardTimeout the request is left alone, and a dead request is still reported
     * later through onRequestDead.
     */
    public void onRequestTimeout(DGAdRequest request) {
        if (mDiscardTimeout) {
            if (null != mListener) {
                mListener.onRequestFailed(request, "onRequestTimeout");
            }
            request.invalidate();
        }
    }

    /**
     * A dead request is always reported as a failure and invalidated, whatever mDiscardTimeout is
     * set to.
     */
    public void onRequestDead(DGAdRequest request) {
        if (null != mListener) {
            mListener.onRequestFailed(request, "onRequestDead");
        }
        request.invalidate();
    }

    /**
     * Implemented by the owner, which supplies adapters, per-platform and per-adapter approval and
     * the paused state, and receives load and failure results.
     */
    public interface Listener {
        public void onRequestLoaded(DGAdRequest request);
        public void onRequestFailed(DGAdRequest request, String error);
        public boolean shouldCache(String platform);
        public boolean isPaused(DGAdCacheGroup cacheGroup);
        public boolean shouldCacheAdpater(DGAdAdapter adapter);
        public DGAdAdapter adapterForPlatform(String platform);
    }

}
