/*
 * Manages ad caching for one placement by building waterfall cache groups from the placement's
 * strategies, plus an optional bidding group when the placement has bidding. Lifecycle calls and
 * cache queries go to every waterfall group in grade order, then to the bid group. As the groups'
 * listener, it decides when lower-grade groups pause and whether an adapter may cache. It also
 * launches the bid group once every waterfall group has responded. In manual (banner) mode, loadAd
 * starts one group at a time, and a failed request moves loading on with a non-forced retry.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DGAdCacheMgr implements DGAdBidCacheGroup.Listener {
    private String mPlacementId;
    private DGAdPlacementData mPlacementData;
    private DGAdRequestMgr mRequestMgr;
    /**
     * Stays null unless the placement data reports bidding, so every bid-group call below is
     * null-guarded.
     */
    private DGAdBidCacheGroup mBidGroup = null;
    private DGAdType mAdType;
    /**
     * Holds one group per strategy that has platforms, sorted ascending by grade value in the
     * constructor; that order decides which group _loadAd and popCacheByPlatforms try first.
     */
    private ArrayList<DGAdCacheGroup> mGroups = new ArrayList<DGAdCacheGroup>();

    private DGAdCacheMgrListener mListener = null;
    /**
     * True only for banner ad types; _loadAd refuses to run for any other type.
     */
    private boolean mManual = false;
    /**
     * Read only by _loadAd, so pausing blocks manual loads but not launch().
     */
    private boolean mPaused = false;

    public DGAdType getAdType() {
        return mAdType;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public DGAdPlacementData getPlacementData() {
        return mPlacementData;
    }

    public DGAdCacheMgrListener getListener() {
        return mListener;
    }

    public void setListener(DGAdCacheMgrListener listener) {
        this.mListener = listener;
    }

    public boolean isManual() { return mManual; }

    public DGAdCacheMgr(String placementId, DGAdPlacementData placementData, DGAdRequestMgr requestMgr, DGAdBidRequestMgr bidRequestMgr) {
        mPlacementData = placementData;
        mPlacementId = placementId;
        mRequestMgr = requestMgr;
        mAdType = DGAdConfig.getAdType(mPlacementId);
        mManual = mAdType.isBanner();

        // When strategies are missing, the constructor returns before sorting or creating the bid
        // group, leaving the manager with no groups even if bidding is configured.
        DGAdStrategy[] strategies = mPlacementData.getStrategies();
        if (strategies == null) {
            DGAdLog.e("getStrategies is null");
            return;
        }

        for (int i=0; i<strategies.length; i++) {
            DGAdStrategy strategy = strategies[i];

            if (strategy.getPlatforms().isEmpty()) {
                continue;
            }

            DGAdCacheGroup group = DGAdCacheGroup.build(mAdType, strategy, mRequestMgr, this);
            group.setPlacementData(mPlacementData);

            // Waterfall groups discard on timeout only for subs placements, while the bid group
            // below never does.
            group.setDiscardTimeout(mPlacementData.isSubs());
            mGroups.add(group);
        }

        // Sorts ascending by grade value: with grade values 1 and 4, compare returns -3, so the
        // grade-1 group comes first.
        Collections.sort(mGroups, new Comparator<DGAdCacheGroup>() {
            @Override
            public int compare(DGAdCacheGroup o1, DGAdCacheGroup o2) {
                return (int)(o1.getStrategy().getGrade().getValue() - o2.getStrategy().getGrade().getValue());
            }
        });

        if (placementData.hasBidding()) {
            mBidGroup = DGAdBidCacheGroup.build(mAdType, mPlacementData, mRequestMgr, bidRequestMgr, this);
            mBidGroup.setDiscardTimeout(false);
        }
    }

    /**
     * Invalidates caches before dropping the request manager; afterwards hasRequest returns false
     * and the request callbacks do nothing. mBidGroup is kept.
     */
    public void destroy() {
        invalidate();

        mListener = null;
        mRequestMgr = null;
        mGroups.clear();
    }

    /**
     * Changes saturation only on waterfall strategies; the bid group is untouched.
     */
    public void overridePlacementSaturation(long saturationInMs) {
        for (DGAdCacheGroup group : mGroups) {
            group.getStrategy().setSaturation(saturationInMs);
        }
    }

    /**
     * Any running waterfall group yields true; the bid group decides only when none are running.
     */
    public boolean isRuning() {
        for (DGAdCacheGroup group : mGroups) {
            if (group.isRuning()) {
                return true;
            }
        }

        if (mBidGroup != null) {
            return mBidGroup.isRuning();
        }

        return false;
    }

    /**
     * Starts only the waterfall groups; the bid group is started later by handleRequest.
     */
    public void launch() {
        for (DGAdCacheGroup group : mGroups) {
            group.launch();
        }
    }

    public void pause() {
        mPaused = true;

        for (DGAdCacheGroup group : mGroups) {
            group.pause();
        }

        if (mBidGroup != null) {
            mBidGroup.pause();
        }
    }

    public void resume() {
        mPaused = false;

        for (DGAdCacheGroup group : mGroups) {
            group.resume();
        }

        if (mBidGroup != null) {
            mBidGroup.resume();
        }
    }

    public void stop() {
        for (DGAdCacheGroup group : mGroups) {
            group.stop();
        }

        if (mBidGroup != null) {
            mBidGroup.stop();
        }
    }

    public void invalidate() {
        for (DGAdCacheGroup group : mGroups) {
            group.invalidate();
        }

        if (mBidGroup != null) {
            mBidGroup.invalidate();
        }
    }

    public void loadAd(){
        _loadAd(true);
    }

    /**
     * force is true from loadAd and false from onRequestFailed. At most one group loads per call
     * because of the break. A forced call loads the first group with platforms. Without force,
     * groups reporting isManualRound() are logged and skipped. For example, if the first group
     * reports it and the second does not, the second group loads.
     */
    private void _loadAd(boolean force){
        if (mPaused) {
            DGAdLog.d("loadAd: skip as paused status");
            return;
        }

        if (!isManual()){
            DGAdLog.e("只有手动模式下才支持!");
            return;
        }

        for (DGAdCacheGroup group : mGroups) {
            if (group.getPlatforms().isEmpty()) {
                continue;
            }

            if (force || !group.isManualRound()) {
                group.loadAd(force);
                break;
            } else {
                DGAdLog.d("loadAd:一轮加载都失败了..");
            }
        }
    }

    /**
     * Checks waterfall groups first; the bid group's answer is used only when none of them has a
     * cache.
     */
    public boolean hasCached() {
        for (DGAdCacheGroup cacheGroup : mGroups) {
            if (cacheGroup.hasCached()) {
                return true;
            }
        }

        if (mBidGroup != null) {
            return mBidGroup.hasCached();
        }

        return false;
    }

    public boolean hasCacheByPlatforms(long platforms) {
        for (DGAdCacheGroup cacheGroup : mGroups) {
            if (cacheGroup.hasCacheByPlatforms(platforms)) {
                return true;
            }
        }

        if (mBidGroup != null) {
            return mBidGroup.hasCacheByPlatforms(platforms);
        }

        return false;
    }

    /**
     * A waterfall group counts only when its strategy is in the given grades, while the bid group
     * receives the grades value unchanged.
     */
    public boolean hasCached(long grades) {
        for (DGAdCacheGroup group : mGroups) {
            if (group.getStrategy().isInGrade(grades) && group.hasCached()){
                return true;
            }
        }

        if (mBidGroup != null) {
            return mBidGroup.hasCache(grades);
        }

        return false;
    }

    /**
     * Asks the shared cache database by ad type and SDK placement id, without going through this
     * manager's groups.
     */
    public boolean hasSdkCached(final String sdkPlacementId) {
        return DGAdCacheDataBase.getInstance().hasCache(mAdType, sdkPlacementId);
    }

    public int getCacheCount() {
        int count = 0;

        for (int i=0; i<mGroups.size(); i++) {
            count += mGroups.get(i).getCacheCount();
        }

        if (mBidGroup != null) {
            count += mBidGroup.getCacheCount();
        }

        return count;
    }

    public boolean hasRequest(final String placementId) {
        if (mRequestMgr != null) {
            return mRequestMgr.hasRequest(placementId);
        }

        return false;
    }

    public boolean hasRequest(final DGAdType adType, final DGAdPlatform platform) {
        if (mRequestMgr != null) {
            return mRequestMgr.hasRequestAd(adType, platform);
        }

        return false;
    }

    /**
     * Under the Min cache strategy, only this manager's request manager is asked. Otherwise a
     * pending request reported by the listener also counts.
     */
    private boolean hasAdRequest(final DGAdType adType, final DGAdPlatform platform) {

        if (DGAdCacheStrategy.Min == DGAdConfig.getInstance().getStrategy()) {
            return hasRequest(adType, platform);
        }

        if (hasRequest(adType, platform)) {
            return true;
        }

        if (mListener != null) {
            return mListener.hasRequestAd(adType, platform);
        }

        return false;
    }

    /**
     * Bid-group platforms are added only while the bid group holds a cache. addAll keeps
     * duplicates when groups share a platform.
     */
    protected ArrayList<String> getPlatforms() {
        ArrayList<String> platforms = new ArrayList<>();
        for (int i=0; i<mGroups.size(); i++) {
            platforms.addAll(mGroups.get(i).getPlatforms());
        }

        if (mBidGroup != null && mBidGroup.hasCached()) {
            platforms.addAll(mBidGroup.getPlatforms());
        }

        return platforms;
    }

    /**
     * Gathers this ad type's caches for the platforms from getPlatforms, orders them with
     * DGAdCacheDataBase.sort, and pops the entry whose SDK placement id is first. It returns null
     * when nothing matches.
     */
    public DGAdAdapter popCache() {
        ArrayList<DGAdAdapter> caches = DGAdCacheDataBase.getInstance().getCaches(mAdType, getPlatforms());
        if (caches.isEmpty()) {
            return null;
        }

        DGAdCacheDataBase.sort(caches);

        DGAdAdapter adapter = caches.get(0);
        return DGAdCacheDataBase.getInstance().popCache(mAdType, adapter.sdkPlacementId());
    }

    /**
     * Waterfall groups are tried in grade order before the bid group, and the first non-null
     * adapter wins.
     */
    public DGAdAdapter popCacheByPlatforms(long platforms) {
        for (int i=0; i<mGroups.size(); i++) {
            DGAdAdapter adapter = mGroups.get(i).popCacheByPlatforms(platforms);
            if (adapter != null) {
                return adapter;
            }
        }

        if (mBidGroup != null) {
            DGAdAdapter adapter =  mBidGroup.popCacheByPlatforms(platforms);
            if (adapter != null) {
                return adapter;
            }
        }

        return null;
    }

    public void onAdRequestLoaded(DGAdAdapter adapter) {
        if (mRequestMgr != null) {
            mRequestMgr.onAdRequestLoaded(adapter);
        }
    }

    public void onAdRequestFailed(DGAdAdapter adapter, String errMsg) {
        if (mRequestMgr != null) {
            mRequestMgr.onAdRequestFailed(adapter, errMsg);
        }
    }

    /**
     * When the database did not hold the adapter, it is invalidated directly so it is still
     * released.
     */
    public void onCacheExpired(DGAdAdapter adapter) {
        if (!DGAdCacheDataBase.getInstance().invalidate(adapter)) {
            DGAdLog.e("onCacheExpired: %s is not in cache!", adapter.getPlatformId());
            adapter.invalidate();
        }
    }

    /**
     * Only the bid group is told about removals.
     */
    public void onCacheRemove(DGAdAdapter adapter) {
        if (mBidGroup != null) {
            mBidGroup.onCacheRemove(adapter);
        }
    }

    // Lower-grade groups are paused while enough higher-grade caches are available.
    @Override
    public boolean isPaused(DGAdCacheGroup cacheGroup) {
        DGAdCacheDataBase dataBase = DGAdCacheDataBase.getInstance();

        // Interstitial and rewarded-video placements use stricter rules than other types, with
        // separate rules for subs and non-subs groups.
        if (mAdType == DGAdType.Interstitial || mAdType == DGAdType.RewardedVideo) {
            if (!cacheGroup.isSubs()) {
                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.High) {
                    return false;
                }

                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.Middle) {
                    int count = dataBase.cacheCount(mAdType, DGAdCacheGroupGrade.High.getValue());
                    // Middle keeps loading while fewer than two High caches exist. For example,
                    // one High cache leaves Middle running, but that same cache already pauses
                    // Low.
                    if (count >= 2) {
                        DGAdLog.d("isPaused:%s, Middle, %d >= 2", mAdType, count);
                        return true;
                    }
                }

                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.Low) {
                    // Grade values are OR-ed into one mask, so any High or Middle cache pauses
                    // Low.
                    int count = dataBase.cacheCount(mAdType, DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue());
                    if (count > 0) {
                        DGAdLog.d("isPaused:%s, Low, %d > 0", mAdType, count);
                        return true;
                    }
                }
            } else {
                // For subs groups, High is never paused, and Middle pauses on a single High cache
                // rather than two.
                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.High) {
                    return false;
                }

                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.Middle) {
                    if (dataBase.hasCache(mAdType, DGAdCacheGroupGrade.High.getValue())) {
                        DGAdLog.d("isPaused:%s, Middle, ALL-High, subs", mAdType);
                        return true;
                    }

                    // Middle-grade caches from Adsense or Facebook also pause subs Middle groups,
                    // while other Middle platforms do not.
                    if (dataBase.getCache(mAdType, DGAdPlatform.Adsense, DGAdCacheGroupGrade.Middle.getValue()) != null) {
                        DGAdLog.d("isPaused:%s, Middle, Adsense-Middle, subs", mAdType);
                        return true;
                    }

                    if (dataBase.getCache(mAdType, DGAdPlatform.Facebook, DGAdCacheGroupGrade.Middle.getValue()) != null) {
                        DGAdLog.d("isPaused:%s, Middle, Facebook-Middle, subs", mAdType);
                        return true;
                    }
                }

                if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.Low) {
                    long gradeHit =  DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue();
                    if (dataBase.hasCache(mAdType, gradeHit)) {
                        DGAdLog.d("isPaused:%s, High+Middle, subs", mAdType);
                        return true;
                    }
                }
            }

            return false;

        } else {
            // Other ad types pause only Low groups, whenever any High or Middle cache exists.
            if (cacheGroup.getStrategy().getGrade() == DGAdCacheGroupGrade.Low) {
                long gradeHit = DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue();
                if (dataBase.hasCache(mAdType, gradeHit)) {
                    DGAdLog.d("isPaused:%s, High+Middle", mAdType);
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public boolean shouldCache(String placementId) {
        if (mListener != null) {
            return mListener .shouldCache(placementId);
        }
        return false;
    }

    @Override
    public boolean shouldCacheAdpater(DGAdAdapter adapter) {
        // A non-subs Low adapter is refused while High or Middle caches exist. A subs Low adapter
        // is refused when any cache of this ad type exists.
        if (adapter.getGrade() == DGAdCacheGroupGrade.Low) {
            long gradeHit = DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue();
            boolean isHit = !adapter.getIsSubs() ?
                    DGAdCacheDataBase.getInstance().hasCache(mAdType, gradeHit) :
                    DGAdCacheDataBase.getInstance().hasCache(mAdType);

            if (isHit) {
                DGAdLog.d("pause low %s req subs=%s %s" , mAdType, adapter.getIsSubs(), adapter.getPlatformId());
                return false;
            }
        }

        // Only singleton adapters are limited to one use, cache and request at a time.
        boolean shouldCache = !adapter.isSingleton() || (!DGAdAdapter.isInUse(adapter) &&
                !DGAdCacheDataBase.getInstance().hasCache(mAdType, adapter.getPlatform()) &&
                !hasAdRequest(adapter.getAdType(), adapter.getPlatform()));

        // Non-singleton adapters that pass the Low-grade check always return true.
        return  shouldCache;
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        if (mListener != null) {
            return mListener.adapterForPlatform(platformId);
        }
        return null;
    }

    /**
     * Only logs the bid price; it does not launch or load anything.
     */
    @Override
    public void onBidRequestLoaded(DGAdBidRequest bidRequest) {
        DGAdLog.d("onBidRequestLoaded:%s %s price=%f", bidRequest.getAdapter().getPlatformId(), bidRequest.getAdapter().getAdType(),bidRequest.getAdapter().getBid().getPrice());
    }

    @Override
    public void onBidRequestFailed(DGAdBidRequest bidRequest, String errMsg) {
    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {
        handleRequest(request);
    }

    /**
     * Only failures retry in manual mode. The non-forced reload skips groups whose manual round is
     * flagged and tries the next one.
     */
    @Override
    public void onRequestFailed(DGAdRequest request, String errMsg) {
        handleRequest(request);

        if (isManual()) {
            _loadAd(false);
        }
    }

    // Launches bidding once every waterfall group has responded.
    protected void handleRequest(DGAdRequest request) {
        // Does nothing without a bid group or while it runs. It returns at the first group that
        // has not responded, so bidding starts on the callback that completes the last response.
        if (mBidGroup != null && !mBidGroup.isRuning()) {
            for (DGAdCacheGroup group : mGroups) {
                if (!group.isResponsed()) {
                    return;
                }
            }

            mBidGroup.launch();
        }
    }

    /**
     * Supplied by the owner through setListener. shouldCache, adapterForPlatform and hasAdRequest
     * fall back to false or null when it is not set.
     */
    public interface DGAdCacheMgrListener {
        boolean shouldCache(String placementId);
        DGAdAdapter adapterForPlatform(String platformId);
        boolean hasRequestAd(final DGAdType adType, final DGAdPlatform platform);
    }

}
