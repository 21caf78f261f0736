/*
 * Represents one ad placement named by a config key. The constructor builds the primary placement
 * data and, when the ad type supports it and the config holds a "subs" object, a secondary set. A
 * cache manager for each set is created lazily over a shared request manager and an optional bid
 * request manager. enableCache(true) launches the primary manager, and enableSubs(true) then
 * launches the secondary, which needs the primary to exist first. Queries such as hasCached and
 * popCache(platforms) ask the primary cache first and fall back to the secondary only while
 * shouldPresentSubs allows it. That allowance is a count kept in SharedPreferences and raised by
 * setCurrentAdapter. Subclasses supply buildAdapter, and events go out through
 * DGAdPlacementListener.
 */
package com.ixnotia.admediation;

import android.content.SharedPreferences;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdStack;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.factory.DGAdFactory;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself as listener on both cache managers it creates, so onAdapterCached and
 * onAdapterRemoved are the callbacks through which those managers report changes.
 */
public class DGAdPlacement implements DGAdPlacementInterface, DGAdCacheMgr.DGAdCacheMgrListener {

    /**
     * Events and queries sent to the owner of the placement; every call passes this placement, and
     * most pass the platform id involved.
     */
    public interface DGAdPlacementListener {

        // request ad.
        void    onPlacementRequest(DGAdPlacement placement);
        // request ad for a sdk platform.
        void    onPlacementSDKRequest(DGAdPlacement placement, String platformId);
        // load success callback.
        void    onPlacementFilled(DGAdPlacement placement, String platformId);

        // will impression event.
        void    onPlacementWillImpression(DGAdPlacement placement, String platformId, Object payload);
        // impression event.
        void    onPlacementImpression(DGAdPlacement placement, String platformId, Object payload);
        // clicked event.
        void    onPlacementClick(DGAdPlacement placement, String platformId, Object payload);

        // rewarded video did play completed.
        void    onRewardedVideoPlayCompleted(DGAdPlacement placement, String platformId);
        // rewarded video did fail play.
        void    onRewardedVideoDidFailToPlay(DGAdPlacement placement, String platformId);
        // rewarded video did disappear.
        void    onRewardedVideoDidDisappear(DGAdPlacement placement, String platformId);

        // interstitial did disappeared.
        void    onInterstitialDismissed(DGAdPlacement placement, String platformId);

        // banner did refresh.
        void    onBannerDidRefresh(DGAdPlacement placement, String platformId);
        // banner did refresh failed.
        void    onBannerDidFailToRefresh(DGAdPlacement placement, String platformId);

        // found request or not.
        boolean hasRequest(DGAdPlacement placement, String platformId);
        /**
         * Backs hasRequestAd(adType, platform) below; with no listener set, that method answers
         * false.
         */
        boolean hasRequestAd(DGAdPlacement placement, DGAdType adType, DGAdPlatform platform);
    }

    /**
     * Fallback used by getRefreshTimeInterval when the "refresh_time" option is missing or not
     * positive.
     */
    private final static int         DEF_REFRESH_SECS   = 30;

    private DGAdType                 mAdType            = DGAdType.Unknown;

    /**
     * Non-null only between a successful startRefreshTimer and stopRefreshTimer; pause and resume
     * act on it only while it is valid.
     */
    private DGAdTimer                mRefreshTimer      = null;

    private String                   mPlacement         = null;
    private DGAdPlacementData        mPlacementData     = null;

    /**
     * Null unless the ad type supports subs and the config has a "subs" object; when null, the
     * secondary cache, present counting and shouldPresentSubs are all off.
     */
    private DGAdPlacementData        mPlacementDataSubs = null;

    /**
     * Both managers are built lazily by getCacheMgrEx and getCacheMgrSubsEx, and are reset to null
     * by enableCache(false).
     */
    private DGAdCacheMgr             mCacheMgr          = null;
    private DGAdCacheMgr             mCacheMgrSubs      = null;
    /**
     * May be a shared instance (global or banner) rather than one owned by this placement; see
     * getRequestMgrEx.
     */
    private DGAdRequestMgr           mRequestMgr        = null;
    private DGAdBidRequestMgr        mBidRequestMgr     = null;

    /**
     * Adapter currently in use for display; it is flagged in use while held and invalidated when
     * replaced.
     */
    private DGAdAdapter              mCurrentAdpater    = null;

    protected DGAdPlacementListener  mListener          = null;

    /**
     * While false, startRefreshTimer does nothing.
     */
    private boolean                  mAutoRefresh = false;

    /**
     * Set only after the secondary manager has been launched, so a second enableSubs(true) does
     * not launch it again.
     */
    private boolean                  mEnableSubs  = false;

    private DGAdStack<String>        mTokens = new DGAdStack<>();

    /**
     * Zero or less means no override; a positive value is pushed to existing managers and to any
     * manager created later.
     */
    private long                     mOverrideSaturation = 0L;

    public DGAdPlacement(String placement) {
        mPlacement = placement;
        mAdType    = DGAdConfig.getAdType(mPlacement);
        JSONObject placementData = DGAdConfig.getInstance().getPlacementData(placement);
        mPlacementData = DGAdPlacementData.build(placementData, mAdType, false);
        if (DGAdConfig.isSubsSupports(mAdType)) {
            if (placementData.has("subs")) {
                JSONObject datadic = placementData.optJSONObject("subs");
                if (datadic != null) {
                    mPlacementDataSubs = DGAdPlacementData.build(datadic, mAdType, true);
                }
            }
        }
    }

    /**
     * Only a positive new value is pushed to the managers. Setting 5 and then 0 stores 0, but both
     * managers keep the override of 5 until they are rebuilt.
     */
    public void overridePlacementSaturation(long saturation) {
        if (mOverrideSaturation != saturation) {
            mOverrideSaturation = saturation;
            if (mOverrideSaturation > 0L) {
                if (mCacheMgr != null) {
                    mCacheMgr.overridePlacementSaturation(mOverrideSaturation);
                }
                if (mCacheMgrSubs != null) {
                    mCacheMgrSubs.overridePlacementSaturation(mOverrideSaturation);
                }
            }
        }
    }

    public DGAdAdapter  getCurrentAdapter() {
        return mCurrentAdpater;
    }

    /**
     * Clears the in-use flag before invalidating, then drops the reference so a second call does
     * nothing.
     */
    protected void invalidateCurrentAdapter() {
        if (mCurrentAdpater != null) {
            DGAdAdapter.setIsInUse(mCurrentAdpater, false);
            mCurrentAdpater.invalidate();
            mCurrentAdpater = null;
        }
    }

    /**
     * Always releases the previous adapter first, so passing null simply clears the current one.
     */
    public void setCurrentAdapter(DGAdAdapter adapter) {

        invalidateCurrentAdapter();

        if (adapter == null)
            return;

        mCurrentAdpater = adapter;
        DGAdAdapter.setIsInUse(mCurrentAdpater, true);

        if (mPlacementDataSubs != null) {
            // Counts a present only when the adapter's platform belongs to the secondary set. For
            // example, with no prior count the key is written as 1 and the window start is stamped
            // now; the next present writes 2 and leaves the stamp unchanged.
            if (mPlacementDataSubs.contains(adapter.getPlatformId())) {
                String presentKey     = keyForSubsLimitPresent();
                // Reading through getSubsLimitPresent can first reset an expired window to 0, so a
                // present after expiry starts a new window here.
                int    presentCounts  = getSubsLimitPresent();
                SharedPreferences settings = DGAdUtils.getSharedPreferences();
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(presentKey, presentCounts + 1);
                if (presentCounts == 0) {
                    editor.putLong(keyForSubsLimitMills(), System.currentTimeMillis());
                }
                editor.apply();
            }
        }
    }

    //
    // pause & resume
    //
    public void pause() {
        if (mRequestMgr != null) {
            mRequestMgr.pause();
        }

        if (mBidRequestMgr != null) {
            mBidRequestMgr.pause();
        }

        if (mCacheMgr != null) {
            mCacheMgr.pause();
        }

        if (mCacheMgrSubs != null) {
            mCacheMgrSubs.pause();
        }

        pauseRefreshTimer();
    }

    public void resume() {
        if (mRequestMgr != null) {
            mRequestMgr.resume();
        }

        if (mBidRequestMgr != null) {
            mBidRequestMgr.resume();
        }

        if (mCacheMgr != null) {
            mCacheMgr.resume();
        }

        if (mCacheMgrSubs != null) {
            mCacheMgrSubs.resume();
        }

        resumeRefreshTimer();
    }

    /**
     * enableCache(false) destroys both cache managers and stops the timer; the adapter is then
     * released through setCurrentAdapter(null).
     */
    public void destroy() {
        enableCache(false);
        stopRefreshTimer();
        setCurrentAdapter(null);
    }

    /**
     * Tries the primary set when it lists the id; otherwise it answers from the secondary set, or
     * returns null when there is none.
     */
    protected Map<String, Object> getPlatformInfo(String platformId) {
        if (mPlacementData.getPlatforms().has(platformId)) {
            return mPlacementData.getPlatformInfo(platformId);
        }
        if (mPlacementDataSubs != null) {
            return mPlacementDataSubs.getPlatformInfo(platformId);
        }
        return null;
    }

    public boolean isAutoRefresh() {
        return mAutoRefresh;
    }

    /**
     * Turning auto refresh off stops the timer, but turning it on does not start one;
     * startRefreshTimer must be called for that.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        if (mAutoRefresh != autoRefresh) {
            mAutoRefresh = autoRefresh;
            if (mAutoRefresh == false) {
                stopRefreshTimer();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // refresh timer callback
    @Override
    public void onRefresh(DGAdTimer timer) {
        DGAdLog.v("DGAdPlacement onRefresh:%s", mPlacement);
    }

    ///////////////////////////////////////////////////////////////////////////
    // getter & setter
    public DGAdType getAdtype() {
        return mAdType;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public DGAdStack<String>  getTokens() {
        return  mTokens;
    }

    public DGAdPlacementListener getListener() {
        return mListener;
    }

    public void setListener(DGAdPlacementListener mListener) {
        this.mListener = mListener;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 处理缓存的相关接口
    public boolean      hasCached() {
        boolean hasCache = false;
        if (mCacheMgr != null) {
            hasCache = mCacheMgr.hasCached();
            if (hasCache) {
                return hasCache;
            }
        }
        if (mCacheMgrSubs != null) {
            if (!shouldPresentSubs()) {
                return false;
            }
            return mCacheMgrSubs.hasCached();
        }
        return hasCache;
    }

    /**
     * Same fallback order as hasCached(), with the platforms filter passed through to each
     * manager.
     */
    public boolean      hasCached(long platforms) {
        boolean hasCache = false;
        if (mCacheMgr != null) {
            hasCache = mCacheMgr.hasCached(platforms);
            if (hasCache) {
                return hasCache;
            }
        }
        if (mCacheMgrSubs != null) {
            if (!shouldPresentSubs()) {
                return false;
            }
            return mCacheMgrSubs.hasCached(platforms);
        }
        return hasCache;
    }

    public boolean      hasCacheByPlatforms(long platforms) {
        boolean hasCache = false;
        if (mCacheMgr != null) {
            hasCache = mCacheMgr.hasCacheByPlatforms(platforms);
            if (hasCache) {
                return hasCache;
            }
        }
        if (mCacheMgrSubs != null) {
            if (!shouldPresentSubs()) {
                return false;
            }
            return mCacheMgrSubs.hasCacheByPlatforms(platforms);
        }
        return hasCache;
    }

    /**
     * Unlike the cache checks, this one is not gated by shouldPresentSubs; either manager
     * reporting a request is enough.
     */
    public boolean      hasRequest(String platformId) {
        boolean hasRequest = false;
        if (mCacheMgr != null) {
            hasRequest = mCacheMgr.hasRequest(platformId);
            if (hasRequest) {
                return hasRequest;
            }
        }
        if (mCacheMgrSubs != null) {
            hasRequest = mCacheMgrSubs.hasRequest(platformId);
            if (hasRequest) {
                return hasRequest;
            }
        }
        return false;
    }

    public boolean      hasRequest(DGAdType adType, DGAdPlatform platform) {
        boolean hasRequest = false;
        if (mCacheMgr != null) {
            hasRequest = mCacheMgr.hasRequest(adType, platform);
            if (hasRequest) {
                return hasRequest;
            }
        }
        if (mCacheMgrSubs != null) {
            hasRequest = mCacheMgrSubs.hasRequest(adType, platform);
            if (hasRequest) {
                return hasRequest;
            }
        }
        return false;
    }

    @Override
    public String currentSDKPlacementId() {
        return mCurrentAdpater != null ? mCurrentAdpater.sdkPlacementId() : null;
    }

    /**
     * Looks the id up in the primary set, then in the secondary set; returns null when neither
     * knows it.
     */
    public String    sdkIdToPlatformId(String sdkId) {
        String platformId = mPlacementData.getPlatformId(sdkId);
        if (platformId == null) {
            if (mPlacementDataSubs != null) {
                platformId = mPlacementDataSubs.getPlatformId(sdkId);
            }
        }
        return platformId;
    }

    public String    platformToSdkId(String platformId) {
        String sdkId = mPlacementData.getSdkId(platformId);
        if (sdkId == null) {
            if (mPlacementDataSubs != null) {
                sdkId = mPlacementDataSubs.getSdkId(platformId);
            }
        }
        return sdkId;
    }

    /**
     * Draws from the shared cache database, keyed only by ad type and grade rather than by this
     * placement. It sorts the candidates, takes the first, and pops that entry by its SDK
     * placement id.
     */
    private DGAdAdapter  popCacheByGrade(DGAdCacheGroupGrade grade) {
        ArrayList<DGAdAdapter> adapters = DGAdCacheDataBase.getInstance().getCaches(mAdType, grade.getValue());
        if (adapters.isEmpty()) {
            return null;
        }
        DGAdCacheDataBase.sort(adapters);
        DGAdAdapter adapter = adapters.get(0);
        DGAdAdapter toDisplayAdapter = DGAdCacheDataBase.getInstance().popCache(mAdType, adapter.sdkPlacementId());
        return toDisplayAdapter;
    }

    /**
     * Returns null when no primary manager exists. With a secondary manager and presents still
     * allowed, the primary popCache is bypassed and the shared database is searched by grade
     * instead. When the limit is reached, or there is no secondary manager, the primary popCache
     * is used.
     */
    public DGAdAdapter  popCache() {

        if (mCacheMgr == null) {
            return null;
        }

        if (mCacheMgrSubs != null) {

            if (!shouldPresentSubs()) {
                DGAdLog.d("%s popCache shouldPresentSubs:NO", mPlacement);
            } else {
                DGAdCacheGroupGrade grades[] = {
                        DGAdCacheGroupGrade.High,
                        DGAdCacheGroupGrade.Middle,
                        DGAdCacheGroupGrade.Low
                };

                // Grades are tried from High to Low, so a High adapter is always chosen over
                // Middle or Low ones.
                for (int i = 0; i < grades.length; ++i) {
                    DGAdCacheGroupGrade grade = grades[i];
                    DGAdAdapter adapter = popCacheByGrade(grade);
                    if (adapter != null) {
                        // found one just return it.
                        return adapter;
                    }
                }

                DGAdLog.e("popCache: an unexpected reach code has occurred!");
                return null;
            }
        }

        return mCacheMgr.popCache();
    }

    /**
     * Primary first; the secondary is consulted only when the primary has nothing and presents are
     * still allowed, otherwise null.
     */
    public DGAdAdapter  popCache(long platforms) {

        DGAdAdapter adapter = null;

        if (mCacheMgr != null) {
            adapter = mCacheMgr.popCacheByPlatforms(platforms);
            if (adapter != null) {
                return adapter;
            }
        }

        if (mCacheMgrSubs != null) {
            if (!shouldPresentSubs()) {
                return null;
            }
            adapter = mCacheMgrSubs.popCacheByPlatforms(platforms);
        }

        return adapter;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 自己维护的缓存策略, 当获取到广告加载成功的时候.
    public DGAdAdapter onAdDidLoadEvent(DGAdEvent adEvent) {
        // Handles only IronSource2 load events; for any other platform, or a missing id, the
        // method returns null.
        if ( adEvent.getAdPlatform() == DGAdPlatform.IronSource2) {
            String key = DGAdConfig.getSdkPlacmentKey(DGAdPlatform.IronSource2);
            Map<String, Object> info = adEvent.getInfo();
            String sdkId = (String) info.get(key);
            if (sdkId != null && !sdkId.isEmpty()) {
                // An SDK id that is already cached for this ad type is logged and ignored, so one
                // load never adds two cache entries.
                if (DGAdCacheDataBase.getInstance().hasCache(adEvent.getAdType(), sdkId)) {
                    DGAdLog.e("onAdDidLoadEvent:%s,%s is already cached!", adEvent.getAdType(), sdkId);
                } else {
                    // An SDK id unknown to both placement sets yields no adapter and returns null.
                    String platformId = sdkIdToPlatformId(sdkId);
                    if (platformId != null) {
                        // Builds the adapter through the subclass, pushes it into the shared
                        // database, marks it loaded, and then reports the fill to the listener.
                        DGAdAdapter adapter = buildAdapter(platformId);
                        DGAdCacheDataBase.getInstance().pushCache(adapter);
                        DGAdAdapter.onAdapterDidLoad(adapter);
                        if (mListener != null) {
                            mListener.onPlacementFilled(this, adapter.getPlatformId());
                        }
                        return adapter;
                    }
                }
            }
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 缓存管理的代理接口.
    public void onAdapterCached(DGAdAdapter adapter) {
    }

    /**
     * Forwarded to both managers so each can drop the adapter from its own tracking.
     */
    public void onAdapterRemoved(DGAdAdapter adapter) {
        if (mCacheMgr != null) {
            mCacheMgr.onCacheRemove(adapter);
        }
        if (mCacheMgrSubs != null) {
            mCacheMgrSubs.onCacheRemove(adapter);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 是否启用第三方缓存接口.
    public void enableSubs(boolean enable) {
        if (enable == false) {
            mEnableSubs = enable;
            if (mCacheMgrSubs != null) {
                mCacheMgrSubs.stop();
            }
        } else {
            if (mEnableSubs == false) {
                if (mCacheMgr != null && getCacheMgrSubsEx() != null) {
                    mEnableSubs = enable;
                    getCacheMgrSubsEx().launch();
                } else {
                    DGAdLog.e("第三方缓存启动失败!");
                }
            } else {
                // 已经开启是不能再开启
                DGAdLog.d("第三方缓存已启动过了!");
            }
        }
    }

    // 是否启用主缓存接口.
    public void enableCache(boolean enable) {
        if (enable) {
            getRequestMgrEx().launch();
            if (getCacheMgrEx() != null) {
                getCacheMgrEx().launch();
            }
        } else {
            if (mCacheMgr != null) {
                mCacheMgr.setListener(null);
                mCacheMgr.destroy();
                mCacheMgr = null;
            }
            if (mCacheMgrSubs != null) {
                mCacheMgrSubs.setListener(null);
                mCacheMgrSubs.destroy();
                mCacheMgrSubs = null;
                mEnableSubs = false;
            }
            stopRefreshTimer();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 广告展示相关接口

    @Override
    public void showAD(boolean autoFill) {
        if (!autoFill) {
            if (mListener != null) {
                mListener.onPlacementRequest(this);
            }
        }
    }

    @Override
    public void showADByPlatforms(long platforms) {
        if (mListener != null) {
            mListener.onPlacementRequest(this);
        }
    }

    @Override
    public void hideAD() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // 在子类中实现
    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        DGAdAssert.checkState(false, "override me!");
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 内部实现...
    @Override
    public boolean shouldCache(String platformId) {
        // platform & adType 不支持.
        if (!DGAdFactory.isAdSupported(DGAdConfig.getAdPlatform(platformId), mAdType)) {
            return false;
        }
        if (DGAdCacheStrategy.Min == DGAdConfig.getInstance().getStrategy()) {
            return true;
        }
        if (mListener != null) {
            // The listener is given the SDK id mapped from the platform id, not the platform id
            // itself.
            String sdkId = platformToSdkId(platformId);
            return mListener.hasRequest(this, sdkId) == false;
        } else {
            return true;
        }
    }

    @Override
    public boolean hasRequestAd(DGAdType adType, DGAdPlatform platform) {
        if (mListener != null) {
            return mListener.hasRequestAd(this, adType, platform);
        }
        return false;
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        if (mListener != null) {
            mListener.onPlacementSDKRequest(this, platformId);
        }
        return buildAdapter(platformId);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 处理缓存时间的相关接口.
    protected void startRefreshTimer() {
        if (mAutoRefresh == false) {
        } else {
            if (mRefreshTimer != null && mRefreshTimer.isValid()) {
                resumeRefreshTimer();
            } else {
                long interval = mPlacementData.getOption().getRefreshInterval();
                if (interval > 0) {
                    mRefreshTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                        @Override
                        public void run(DGAdTimer timer) {
                            onRefresh(timer);
                        }
                    }, interval, true);
                    mRefreshTimer.scheduleNow();
                }
            }
        }
    }

    /**
     * Only a valid timer that is running is paused, so repeated calls do nothing.
     */
    public void pauseRefreshTimer() {
        if (mRefreshTimer != null && mRefreshTimer.isValid()) {
            if (!mRefreshTimer.isPaused()) {
                mRefreshTimer.pause();
            }
        }
    }

    public void resumeRefreshTimer() {
        if (mRefreshTimer != null && mRefreshTimer.isValid()) {
            if (mRefreshTimer.isPaused()) {
                mRefreshTimer.resume();
            }
        }
    }

    /**
     * Invalidates and drops the timer so the next startRefreshTimer builds a fresh one.
     */
    protected void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.invalidate();
            mRefreshTimer = null;
        }
    }

    // 默认刷新时间, 如果没有配置的话. 使用这个默认的定时器时间.
    protected long getRefreshTimeInterval() {
        long timeInterval = DGAdConfig.getInstance().getPlacementOptionNumber(mPlacement,
                "refresh_time");
        if (timeInterval > 0) {
            return timeInterval;
        }
        return DEF_REFRESH_SECS;
    }

    // b_replace_time
    protected long getReplaceTimeInterval() {
        long timeInterval = DGAdConfig.getInstance().getPlacementOptionNumber(mPlacement,
                "b_replace_time");
        return timeInterval;
    }


    ///////////////////////////////////////////////////////////////////////////
    protected DGAdCacheMgr getCacheMgr() {
        return mCacheMgr;
    }

    protected DGAdCacheMgr getCacheMgrSubs() {
        return mCacheMgrSubs;
    }

    // 获取缓存管理.
    protected DGAdCacheMgr getCacheMgrEx() {
        if (mCacheMgr == null) {
            if (mPlacementData != null && mPlacementData.getCountries() != null &&
                    mPlacementData.getCountries().length > 0) {
                mCacheMgr = new DGAdCacheMgr(mPlacement, mPlacementData, getRequestMgrEx(), getBidRequestMgrEx());
                mCacheMgr.setListener(this);
                if (mOverrideSaturation > 0L) {
                    mCacheMgr.overridePlacementSaturation(mOverrideSaturation);
                }
            }
        }
        return mCacheMgr;
    }

    /**
     * Same rules as getCacheMgrEx, applied to the secondary data; null when there is no "subs"
     * data or it lists no countries.
     */
    protected DGAdCacheMgr getCacheMgrSubsEx() {
        // 第二个缓存管理.
        if (mCacheMgrSubs == null) {
            if (mPlacementDataSubs != null && mPlacementDataSubs.getCountries() != null &&
                    mPlacementDataSubs.getCountries().length > 0) {
                mCacheMgrSubs = new DGAdCacheMgr(
                        mPlacement, mPlacementDataSubs, getRequestMgrEx(), getBidRequestMgrEx());
                mCacheMgrSubs.setListener(this);
                if (mOverrideSaturation > 0L) {
                    mCacheMgrSubs.overridePlacementSaturation(mOverrideSaturation);
                }
            }
        }
        return mCacheMgrSubs;
    }

    protected DGAdRequestMgr getRequestMgrEx() {

        // 获取请求管理.
        if (mRequestMgr == null) {

            // The Min strategy uses the global instance without setting a launch delay or schedule
            // interval. Banner types share the banner instance, so each banner placement writes
            // its own options onto that shared object, and other types get their own instance.
            if (DGAdCacheStrategy.Min == DGAdConfig.getInstance().getStrategy()) {
                mRequestMgr = DGAdRequestMgr.getInstance();
            } else {
                if (DGAdType.Banner == mAdType ||
                        DGAdType.Hbanner == mAdType ||
                        DGAdType.Bbanner == mAdType) {
                    mRequestMgr = DGAdRequestMgr.getBannerInstance();
                } else {
                    mRequestMgr = new DGAdRequestMgr();
                }

                mRequestMgr.setLaunchDelay(mPlacementData.getOption().getLaunchDelay());
                mRequestMgr.setScheduleInterval(mPlacementData.getOption().getSchedualInterval());
            }

            // The placement is registered only when the field is first filled, so repeated calls
            // do not register it twice.
            mRequestMgr.addPlacemnt(mPlacement);
        }

        return mRequestMgr;
    }

    /**
     * Uses the shared bidding instance only when the placement data has bidding; otherwise it
     * returns null, and the cache managers receive null.
     */
    protected DGAdBidRequestMgr getBidRequestMgrEx() {

        if (mBidRequestMgr == null) {
            if (mPlacementData.hasBidding()) {
                mBidRequestMgr = DGAdBidRequestMgr.getInstance();
            }
        }

        return mBidRequestMgr;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 第三方超规则显示的相关方法.

    protected String keyForSubsLimitMills() {
        return String.format("%s_tp_queue_time", mPlacement);
    }

    /**
     * Per-placement preference key holding the number of presents in the current window.
     */
    protected String keyForSubsLimitPresent() {
        return String.format("%s_tp_max_show", mPlacement);
    }

    /**
     * Reading can also write: when the stored count is positive and the time since the window
     * start exceeds getSubsLimitSecs() seconds, the count is reset to 0 in storage and 0 is returned.
     * Callers reach it only when mPlacementDataSubs is set.
     */
    protected int getSubsLimitPresent() {
        String key  = keyForSubsLimitPresent();
        SharedPreferences settings = DGAdUtils.getSharedPreferences();
        int present = settings.getInt(key, 0);
        if (present > 0) {
            long pushTime = settings.getLong(keyForSubsLimitMills(), 0);
            // For example, with a 600-second limit, a stamp at T and a check at T plus 700000 ms,
            // 700000 exceeds 600000 and the count is reset. A missing stamp reads as 0, so any
            // positive count resets.
            if (System.currentTimeMillis() - pushTime > mPlacementDataSubs.getOption().getSubsLimitSecs() * 1000) {
                // reset
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(key, 0);
                editor.apply();
                present = 0;
            }
        }
        return present;
    }

    /**
     * Returns false when there is no secondary data or the maximum is zero or less, which turns
     * the secondary cache off. With a maximum of 3, a count of 2 allows a present and a count of 3
     * does not.
     */
    protected boolean shouldPresentSubs() {
        if (mPlacementDataSubs != null) {
            int max_p = mPlacementDataSubs.getOption().getSubsMaxPresents();
            if (max_p > 0) {
                return  getSubsLimitPresent() < mPlacementDataSubs.getOption().getSubsMaxPresents();
            }
        }
        return false;
    }
}
