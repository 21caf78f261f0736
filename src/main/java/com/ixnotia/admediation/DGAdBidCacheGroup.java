/*
 * Runs the bidding loop for one placement and ad type. A timer picks the group's platforms in turn
 * and queues a DGAdBidRequest for each, and each returned bid is judged by its price grade against
 * the ads already held in the shared DGAdCacheDataBase. A winning bid gets notifyWin and a
 * DGAdRequest that loads the real ad, and a loaded ad is pushed into the cache database. The group
 * listens to both kinds of request, forwards results to its own Listener and changes the timer
 * interval: longer after bid failures and fills, back to the base after a loaded bid. launch
 * starts the loop, pause and resume act only while it runs, stop cancels this group's queued
 * requests, and invalidate also empties its caches.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;

public class DGAdBidCacheGroup implements DGAdRequest.Listener, DGAdBidRequest.Listener {
    private DGAdPlacementData mPlacementData;
    private ArrayList<String> mPlatforms;
    private DGAdType mAdType;
    private DGAdRequestMgr mRequestMgr;
    private DGAdBidRequestMgr mBidRequestMgr;
    private Listener mListener;

    private boolean mPaused = false;
    private boolean mRunning = false;
    /**
     * When false, a timeout only lengthens the interval and the request stays alive; when true the
     * listener sees a failure and the request is invalidated.
     */
    private boolean mDiscardTimeout = false;

    /**
     * Both limits are passed unchanged to each DGAdBidRequest and DGAdRequest this group builds.
     */
    private static final long sTimeout = 0;
    //10秒强制回收
    private static final long sDeathTimeout = 10000;
    /**
     * Cleared when a bid replaces an existing cache; onSchedule then starts no bids until
     * onCacheRemove sees a Facebook adapter removed.
     */
    private boolean mBidRequest = true;
    /**
     * Next position in mPlatforms for the round-robin in onSchedule.
     */
    private int mIndex = 0;
    private long mInterval = 0;
    /**
     * Counts bid failures, timeouts and deaths since the last loaded bid; multiplied by the break
     * interval to back off.
     */
    private int mBidFailures = 0;
    /**
     * Each timer field is null whenever that timer is not pending; the start and stop code relies
     * on this so it never creates a second timer.
     */
    private DGAdTimer mScheduleTimer = null;
    private DGAdTimer mLaunchTimer = null;

    public interface Listener extends DGAdCacheGroup.Listener {
        /**
         * 获得竞价成功
         */
        void onBidRequestLoaded(DGAdBidRequest bidRequest);

        /**
         * 获得竞价失败
         */
        void onBidRequestFailed(DGAdBidRequest bidRequest, String error);
    }

    /**
     * 构建缓存组
     *
     * @param adType                  广告类型
     * @param placementData           广告位数据
     * @param requestMgr              请求管理器
     * @param bidRequestMgr           竞价请求调度器
     * @param lisener                 监听
     */
    public static DGAdBidCacheGroup build(DGAdType adType,
                                          DGAdPlacementData placementData,
                                          DGAdRequestMgr requestMgr,
                                          DGAdBidRequestMgr bidRequestMgr,
                                          Listener lisener) {
        DGAdBidCacheGroup group = new DGAdBidCacheGroup();
        group.mAdType = adType;
        group.mPlacementData = placementData;
        group.mListener = lisener;
        group.mRequestMgr = requestMgr;
        group.mBidRequestMgr = bidRequestMgr;
        group.mPlatforms = placementData.getBidConfig().getPlatforms();

        return group;
    }

    public boolean isRuning() {
        return mRunning;
    }

    /**
     * With no platforms the group never starts running. A positive delay runs the first tick from
     * a one-shot launch timer, and that tick's onSchedule starts the periodic schedule; otherwise
     * the schedule starts at once. A launch timer that is still pending is not restarted.
     */
    public void launch() {
        if (mPlatforms.isEmpty()) {
            DGAdLog.e("_launch: no platforms!");
            return;
        }
        DGAdBidOption option = mPlacementData.getOption().getBidOption();
        //拉起初始化
        mIndex = 0;
        mInterval = option.getInterval();

        mRunning = true;
        if (option.getDelay() > 0) {
            if (mLaunchTimer == null) {
                DGAdLog.d("launch delay:%d", option.getDelay());
                mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        mLaunchTimer = null;
                        onSchedule(timer);
                    }
                }, option.getDelay(), false);
                mLaunchTimer.scheduleNow();
            }
        } else {
            startSchedule();
        }
    }

    /**
     * The launch timer is paused rather than dropped, so resume can continue the delay; the
     * schedule timer is discarded and built again on resume.
     */
    public void pause() {
        if (!mRunning) {
            return;
        }

        mPaused = true;

        if (mLaunchTimer != null) {
            mLaunchTimer.pause();
        }
        stopSchedule();
    }

    /**
     * A pending launch delay is resumed; otherwise a new schedule timer starts with the current
     * mInterval, which may have changed while paused.
     */
    public void resume() {
        if (!mRunning) {
            return;
        }
        mPaused = false;

        if (mLaunchTimer != null) {
            mLaunchTimer.resume();
        } else {
            startSchedule();
        }
    }

    /**
     * Cancels only the requests whose listener is this group.
     */
    public void stop() {
        if (mLaunchTimer != null) {
            mLaunchTimer.invalidate();
            mLaunchTimer = null;
        }
        stopSchedule();
        mRunning = false;

        mRequestMgr.cancelAllRequestByLisener(this);
        mBidRequestMgr.cancelAllRequestByLisener(this);

    }

    /**
     * Also pops and invalidates every cached ad of this group's placements, then drops both
     * managers.
     */
    public void invalidate() {
        stop();
        drainCache();
        mRequestMgr = null;
        mBidRequestMgr = null;
    }

    /**
     * 是否有缓存
     */
    public boolean hasCached() {
        // True when any of the group's platforms has a cached ad under its placement SDK id.
        for (String plat : mPlatforms) {
            String placementId = mPlacementData.getSdkId(plat);
            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, placementId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Leaves the platformTest filtering to the cache database for each DGAdPlatform;
     * hasCacheByPlatforms instead filters with isPlatformHit and then checks by placement id.
     */
    public boolean hasCache(long platformTest) {
        for (String plat : mPlatforms) {
            DGAdPlatform platform = DGAdConfig.getAdPlatform(plat);
            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, platform, platformTest)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasCacheByPlatforms(long platformTest) {
        for (int i = 0; i < mPlatforms.size(); i++) {
            String plat = mPlatforms.get(i);
            DGAdPlatform platform = DGAdConfig.getAdPlatform(plat);
            if (platform.isPlatformHit(platformTest)) {
                String placementId = mPlacementData.getSdkId(plat);
                if (DGAdCacheDataBase.getInstance().hasCache(mAdType, placementId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts platforms, not ads: two cached ads on one platform and none elsewhere give 1.
     */
    public int getCacheCount() {
        int count = 0;
        for (String plat : mPlatforms) {
            String placementId = mPlacementData.getSdkId(plat);
            if (DGAdCacheDataBase.getInstance().hasCache(mAdType, placementId)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the first cache found in mPlatforms order among platforms hit by platformTest, or
     * null.
     */
    public DGAdAdapter popCacheByPlatforms(long platformTest) {
        for (int i = 0; i < mPlatforms.size(); i++) {
            String plat = mPlatforms.get(i);
            DGAdPlatform platform = DGAdConfig.getAdPlatform(plat);
            if (platform.isPlatformHit(platformTest)) {
                String placementId = mPlacementData.getSdkId(plat);
                DGAdAdapter cache = DGAdCacheDataBase.getInstance().popCache(mAdType, placementId);
                if (cache != null) {
                    return cache;
                }
            }
        }
        return null;
    }

    public ArrayList<String> getPlatforms() {
        return mPlatforms;
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * 是否丢弃超时请求，丢弃时以失败通知监听者
     */
    public void setDiscardTimeout(boolean discardTimeout) {
        mDiscardTimeout = discardTimeout;
    }

    /**
     * 清空缓存
     */
    private void drainCache() {
        for (String plat : mPlatforms) {
            String placementId = mPlacementData.getSdkId(plat);
            ArrayList<DGAdAdapter> adapters = DGAdCacheDataBase.getInstance().popAllCaches(mAdType, placementId);
            if (adapters != null) {
                for (int i = 0; i < adapters.size(); i++) {
                    adapters.get(i).invalidate();
                }
            }
        }
    }

    /**
     * Does nothing if a schedule timer exists, so callers that need a new interval stop it first.
     */
    private void startSchedule() {
        if (mScheduleTimer == null) {
            DGAdLog.d("DGAdBidCacheGroup startSchedule with interval:%d %s", mInterval, mAdType);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mInterval, false);
            mScheduleTimer.scheduleNow();
        }
    }

    private void stopSchedule() {
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    /**
     * The timer is built again on each tick, so the next tick uses the current mInterval. With
     * three platforms and mIndex 2, platform 2 is chosen, mIndex becomes 3 and wraps to 0. The
     * chosen platform is skipped for this tick if a bid request with its placement id is queued,
     * its placement id is in use, or an ad request for it is pending.
     */
    private void onSchedule(DGAdTimer timer) {
        stopSchedule();
        startSchedule();

        // While bidding is off, ticks keep coming but mIndex does not move.
        if (!mBidRequest) {
            return;
        }

        //轮流选取下一个平台
        String plat = mPlatforms.get(mIndex++);
        String placementId = mPlacementData.getSdkId(plat);
        if (mIndex >= mPlatforms.size()) {
            mIndex = 0;
        }

        if (mBidRequestMgr.hasRequest(placementId)) {
            DGAdLog.d("bid skip req1");
            return;
        }

        if (DGAdAdapter.isIdInUse(placementId) || isOnRequest(plat)) {
            DGAdLog.d("bid skip req2");
            return;
        }

        bid(plat);
    }

    /**
     * While paused only the value is stored; startSchedule in resume picks it up.
     */
    private void setInterval(long interval) {
        if (mInterval != interval) {
            mInterval = interval;
            if (!mPaused) {
                stopSchedule();
                startSchedule();
            } else {
                DGAdLog.d("%s setInterval on paused!", mAdType);
            }
        }
    }

    /**
     * Each bid uses a new DGAdBidAdapter. A placement with frozen time left is skipped. The
     * request id is the placement SDK id, which onSchedule checks with hasRequest.
     */
    private void bid(String platformId) {
        Map<String, Object> info = mPlacementData.getPlatformInfo(platformId);
        DGAdBidAdapter adapter = new DGAdBidAdapter(platformId, info, mAdType);

        long interval = DGAdAdapter.getSdkFrozenMs(adapter.sdkPlacementId());
        if (interval > 0) {
            DGAdLog.d("bid skip:%s %s", platformId, mAdType);
            return;
        }

        DGAdBidRequest request = DGAdBidRequest.build(adapter, this,
                sTimeout, sDeathTimeout);
        request.setRequestId(mPlacementData.getSdkId(platformId));
        mBidRequestMgr.addRequest(request);
    }

    /**
     * 把请求缓存对象添加至缓存队列
     */
    private void pushCache(DGAdAdapter adapter) {
        DGAdCacheDataBase.getInstance().pushCache(adapter);
    }

    private boolean isOnRequest(String platformId) {
        String placementId = mPlacementData.getSdkId(platformId);
        return mRequestMgr.hasRequest(placementId);
    }

    /**
     * For interstitial and rewarded video an in-use placement blocks caching; for any type a
     * pending ad request does. Without a listener nothing is cached.
     */
    private boolean shouldCache(String platformId) {
        String placementId = mPlacementData.getSdkId(platformId);
        //需要验证 激励加载 插屏加载 插屏有效 情况
        if (DGAdType.Interstitial == mAdType || DGAdType.RewardedVideo == mAdType) {
            if (DGAdAdapter.isIdInUse(placementId)) {
                return false;
            }
        }

        if (isOnRequest(platformId)) {
            return false;
        }

        if (mListener != null) {
            return mListener.shouldCache(platformId);
        }

        return false;
    }

    /**
     * Turns bidding back on after a cache replacement, but only when the removed adapter is
     * Facebook.
     */
    public void onCacheRemove(DGAdAdapter adapter) {
        if (!mBidRequest && adapter.getPlatform() == DGAdPlatform.Facebook) {
            mBidRequest = true;
        }
    }

    /**
     * On success the ad adapter gets the bid price, its grade and the payload under "bid_payload".
     * A DGAdRequest keyed by the placement SDK id is then queued. Returns true only when a request
     * was queued; a bid that may not be cached is reported as lost.
     */
    private boolean cachePlatform(DGAdBidAdapter bidAdapter) {
        String platform = bidAdapter.getPlatformId();
        if (shouldCache(platform)) {
            bidAdapter.notifyWin();
            DGAdLog.d("cachePlatform:%s, ad=%s", platform, mAdType);
            DGAdAdapter adapter = mListener.adapterForPlatform(platform);
            if (adapter != null) {
                adapter.setIsSubs(false);
                adapter.setBidAdapter(bidAdapter);
                adapter.setPrice(bidAdapter.getBid().getPrice());
                // The grade comes from the same price that onBidRequestLoaded graded.
                DGAdCacheGroupGrade grade = mPlacementData.getBidConfig().getGrade(bidAdapter.getBid().getPrice());
                adapter.setGrade(grade);
                adapter.getInfo().put("bid_payload", bidAdapter.getBid().getPayload());
                DGAdRequest request = DGAdRequest.build(adapter, this,
                        sTimeout, sDeathTimeout);
                request.setRequestId(mPlacementData.getSdkId(platform));
                mRequestMgr.addRequest(request);
                return true;
            } else {
                DGAdLog.e("adapterForPlatform %s is null!", platform);
            }
        } else {
            DGAdLog.d("DGAdBidCacheGroup skip cache:%s", platform);
            bidAdapter.notifyLoss();
        }
        return false;
    }

    //region DGAdBidRequest.Listener

    @Override
    public void onBidRequestLoaded(final DGAdBidRequest request) {
        // A loaded bid ends any backoff: the failure count is reset and the interval goes back to
        // the configured base.
        mBidFailures = 0;
        DGAdBidOption option = mPlacementData.getOption().getBidOption();
        setInterval(option.getInterval());

        if (mListener != null) {
            mListener.onBidRequestLoaded(request);
        }

        final DGAdBidAdapter adapter = request.getAdapter();

        DGAdCacheGroupGrade grade = mPlacementData.getBidConfig().getGrade(adapter.getBid().getPrice());
        // A price that maps to no grade is reported lost and the cache is left as it is.
        if (grade == null) {
            adapter.notifyLoss();
            return;
        }

        DGAdCacheDataBase database = DGAdCacheDataBase.getInstance();
        //该该platform 没有缓存
        if (!database.hasCache(mAdType, adapter.getPlatform())) {
            //可以直接缓存并通知
            if (DGAdCacheGroupGrade.High == grade) {
                // First cache for this platform. A High bid is checked against all caches of this
                // ad type, sorted by price from high to low, and must reach the second-highest:
                // cached prices 5, 3 and 1 need at least 3. With fewer than two caches it is
                // cached directly.
                ArrayList<DGAdAdapter> list = database.getCaches(mAdType);

                Collections.sort(list, new Comparator<DGAdAdapter>() {
                    @Override
                    public int compare(DGAdAdapter lhs, DGAdAdapter rhs) {
                        return Double.compare(rhs.getPrice(), lhs.getPrice());
                    }
                });

                if (list.size() < 2) {
                    cachePlatform(adapter);
                } else {
                    //发送前缓存广告的单价>=积压缓存的次高单价，则发送当前广告单价到ADNServer，否则通知当前广告价格低
                    if (adapter.getBid().getPrice() >= list.get(1).getPrice()) {
                        cachePlatform(adapter);
                    } else {
                        adapter.notifyLoss();
                    }
                }

            } else {
                //如果已经有高级缓存，那么就不在申请rtb了，直接丢失
                if (database.countHigher(mAdType, adapter.getBid().getPrice()) > 0) {
                    // Below High grade, the bid loses if countHigher returns more than zero.
                    // Otherwise a Low bid loses with a chance of losePR in 100: losePR 30 rejects
                    // about 30 of 100. Every other bid goes to cachePlatform.
                    adapter.notifyLoss();
                } else if (DGAdCacheGroupGrade.Low == grade
                        && new Random().nextInt(100) < option.getLosePR()) {
                    //如果是低级缓存，那么根据设置随机触发直接通知丢弃
                    adapter.notifyLoss();
                } else {
                    cachePlatform(adapter);
                }
            }

            // mBidRequest is not changed on this path, so bidding goes on after a platform's first
            // cache.
            return;
        }

        //已经有缓存了，查找
        DGAdAdapter oldAdapter = database.getCache(mAdType, adapter.getPlatform(),
                DGAdCacheGroupGrade.allValues());
        if (oldAdapter == null) {
            DGAdLog.e("逻辑分支校验失败: 取不到缓存!");
            return;
        }

        // Comparing grade values: a new grade value below the cached one goes straight to
        // cachePlatform, an equal grade must clear a price bar, and a higher value loses. Each
        // replacement that queues a request clears mBidRequest.
        if (grade.getValue() < oldAdapter.getGrade().getValue()) {
            //如果是低级缓存，那么一直进行都缓存
            if (cachePlatform(adapter)) {
                mBidRequest = false;
            }
        } else if (oldAdapter.getGrade() == grade) {
            //如果是高级缓存,就替换次高级(如果有,否则告诉他赢了)的缓存
            if (DGAdCacheGroupGrade.High == grade) {
                //得到高级广告列表
                ArrayList<DGAdAdapter> list = database.getCaches(mAdType,
                        DGAdCacheGroupGrade.High.getValue());
                // A High bid against a High cache is compared with the cheapest High cache of this
                // ad type; with High caches at 4 and 2, any bid of 2 or more passes.
                Collections.sort(list, new Comparator<DGAdAdapter>() {
                    @Override
                    public int compare(DGAdAdapter lhs, DGAdAdapter rhs) {
                        return Double.compare(rhs.getPrice(), lhs.getPrice());
                    }
                });

                if (!list.isEmpty()) {
                    DGAdAdapter lowest = list.get(list.size() - 1);
                    if (adapter.getBid().getPrice() >= lowest.getPrice()) {
                        if (cachePlatform(adapter)) {
                            mBidRequest = false;
                        }
                    } else {
                        adapter.notifyLoss();
                    }
                } else {
                    DGAdLog.e("逻辑分支校验失败: 取不到高级缓存!");
                }
            } else {
                //如果是中级缓存或低级缓存,那么如果体现了中级缓存的溢价，那么就替代中级缓存，否则失败
                float per = DGAdCacheGroupGrade.Middle == grade ?
                        option.getUpMiddlePercent() : option.getUpLowPercent();
                // Premium rule: with upMiddlePercent 0.1 and a cached price of 2.0, the new bid
                // needs at least 2.2.
                if (adapter.getBid().getPrice() >= (1 + per) * oldAdapter.getPrice()) {
                    if (cachePlatform(adapter)) {
                        mBidRequest = false;
                    }
                } else {
                    adapter.notifyLoss();
                }
            }
        } else {
            adapter.notifyLoss();
        }

    }

    @Override
    public void onBidRequestFailed(DGAdBidRequest request, String error) {
        // Backoff grows linearly: with breakInterval 5000, the third failure in a row sets the
        // interval to 15000.
        mBidFailures++;
        DGAdBidOption option = mPlacementData.getOption().getBidOption();
        setInterval(mBidFailures * option.getBreakInterval());
        if (mListener != null) {
            mListener.onBidRequestFailed(request, error);
        }
        request.invalidate();
    }

    @Override
    public void onBidRequestTimeout(DGAdBidRequest request) {
        // Counted as a failure even when mDiscardTimeout is false and the request is kept alive.
        mBidFailures++;
        DGAdBidOption option = mPlacementData.getOption().getBidOption();
        setInterval(mBidFailures * option.getBreakInterval());
        if (mDiscardTimeout) {
            if (mListener != null) {
                mListener.onBidRequestFailed(request, "onRequestTimeout");
            }
            request.invalidate();
        }
    }

    @Override
    public void onBidRequestDead(DGAdBidRequest request) {
        mBidFailures++;
        DGAdBidOption option = mPlacementData.getOption().getBidOption();
        setInterval(mBidFailures * option.getBreakInterval());
        if (mListener != null) {
            mListener.onBidRequestFailed(request, "onRequestDead");
        }
        request.invalidate();
    }

    //endregion

    //region DGAdRequest.Listener

    public void onRequestLoaded(DGAdRequest request) {
        // After a fill the interval is the base plus the filled interval, which slows bidding
        // while the new ad is cached.
        DGAdBidOption option = mPlacementData.getOption().getBidOption();
        setInterval(option.getInterval() + option.getFilledInterval());
        pushCache(request.getAdapter());
        if (mListener != null) {
            mListener.onRequestLoaded(request);
        }

        // The adapter now sits in the cache database; detaching it means the request no longer
        // refers to it.
        request.setAdapter(null);
    }

    @Override
    public void onRequestFailed(DGAdRequest request, String error) {
        if (mListener != null) {
            mListener.onRequestFailed(request, error);
        }
        request.invalidate();
    }

    /**
     * Returns Skip when an interstitial or rewarded adapter is in use or the placement is frozen,
     * Discard when the listener will not cache the adapter, and Send otherwise.
     */
    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        //正在使用中 不再进行请求
        if (DGAdType.Interstitial == mAdType || DGAdType.RewardedVideo == mAdType) {
            if (DGAdAdapter.isInUse(request.getAdapter())) {
                return DGAdRequest.Code.Skip;
            }
        }

        //冷却时间
        if (DGAdAdapter.getSdkFrozenMs(request.getAdapter().sdkPlacementId()) > 0) {
            return DGAdRequest.Code.Skip;
        }

        if (mListener != null) {
            if (!mListener.shouldCacheAdpater(request.getAdapter())) {
                return DGAdRequest.Code.Discard;
            }
        }

        return DGAdRequest.Code.Send;
    }

    /**
     * 请求WillSent 返回Discard后，调用此方法
     */
    @Override
    public void onRequestDiscarded(DGAdRequest request) {
        request.invalidate();
    }

    @Override
    public void onRequestTimeout(DGAdRequest request) {
        // Ad-request timeouts do not add to the bid failure count.
        if (mDiscardTimeout) {
            if (mListener != null) {
                mListener.onRequestFailed(request, "onRequestTimeout");
            }
            request.invalidate();
        }
    }

    @Override
    public void onRequestDead(DGAdRequest request) {
        // A dead request is always reported and invalidated, whatever mDiscardTimeout is set to.
        if (mListener != null) {
            mListener.onRequestFailed(request, "onRequestDead");
        }
        request.invalidate();
    }

    //endregion
}
