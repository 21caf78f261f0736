/*
 * Holds one ad network placement's configuration, plus static bookkeeping that all adapters share.
 * The static side tracks which placement ids are in use and, for singleton adapters, which
 * platform is in use per ad type. It also freezes placements after failures:
 * onAdapterDidFailWithError counts failures or sets a freeze time, getSdkFrozenMs reports the time
 * left, and onAdapterDidLoad clears it. Static state is keyed by placement id, so adapters with
 * the same id share their in-use flag and freeze state.
 */
package com.ixnotia.admediation;

import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.HashMap;
import java.util.Map;

public class DGAdAdapter {

    /**
     * Used as a set: each in-use placement id is both key and value. It is created on the first
     * mark, so null means nothing has been marked yet.
     */
    private static Map<String, String> sInUseSdkIds = null;
    /**
     * One slot per ad type family, holding the platform of the singleton adapter in use; Unknown
     * means none.
     */
    private static DGAdPlatform sBannerPresentPlatform = DGAdPlatform.Unknown;
    private static DGAdPlatform sInterstitialPresentPlatform = DGAdPlatform.Unknown;
    private static DGAdPlatform sRewardedVideoPresentPlatform = DGAdPlatform.Unknown;
    /**
     * Maps a placement id to the wall-clock time in ms until which it is frozen.
     */
    private static Map<String, Long> sFrozenSdkMs = null;
    /**
     * Maps a placement id to the number of failures counted since it last loaded.
     */
    private static Map<String, Long> sFrozenSdkNums = null;

    public static boolean isInUse(DGAdAdapter adapter) {
        // An id in use blocks any adapter with that id. A singleton adapter is also blocked while
        // its platform holds the slot for its ad type, even under a different id.
        if (isIdInUse(adapter.sdkPlacementId())) {
            DGAdLog.d("temp: isIdInUse:%s", adapter.sdkPlacementId());
            return true;
        } else {
            if (adapter.isSingleton()) {
                return isPlatformInUse(adapter.getAdType(), adapter.getPlatform());
            }
        }

        return false;
    }

    public static void setIsInUse(DGAdAdapter adapter, boolean isInUse) {
        setIdIsInUse(adapter.sdkPlacementId(), isInUse);
        if (adapter.isSingleton()) {
            setPlatformInUse(adapter.getAdType(), adapter.getPlatform(), isInUse);
        }
    }

    public static boolean isIdInUse(String sdkplacementId) {
        return null != sInUseSdkIds && sInUseSdkIds.containsKey(sdkplacementId);
    }

    public static boolean isPlatformInUse(DGAdType adType, DGAdPlatform platform) {
        // Banner, Hbanner and Bbanner share the one banner slot; any other ad type always reads as
        // not in use.
        if (DGAdType.Banner == adType || DGAdType.Hbanner == adType || DGAdType.Bbanner == adType) {
            return sBannerPresentPlatform == platform;
        } else if (DGAdType.Interstitial == adType) {
            return sInterstitialPresentPlatform == platform;
        } else if (DGAdType.RewardedVideo == adType) {
            return sRewardedVideoPresentPlatform == platform;
        } else {
            return false;
        }
    }

    private static void setIdIsInUse(String sdkplacementId, boolean isInUse) {
        if (isInUse) {
            if (null == sInUseSdkIds) {
                sInUseSdkIds = new HashMap<>();
            }
            sInUseSdkIds.put(sdkplacementId, sdkplacementId);
        } else {
            if (null != sInUseSdkIds) {
                sInUseSdkIds.remove(sdkplacementId);
            }
        }
    }

    private static void setPlatformInUse(DGAdType adType, DGAdPlatform platform, boolean isInUse) {
        // Clearing sets the slot to Unknown without checking which platform held it, so clearing
        // for one platform also frees a slot held by another.
        if (DGAdType.Banner == adType || DGAdType.Hbanner == adType || DGAdType.Bbanner == adType) {
            if (isInUse) {
                sBannerPresentPlatform = platform;
            } else {
                sBannerPresentPlatform = DGAdPlatform.Unknown;
            }

        } else if (DGAdType.Interstitial == adType) {
            if (isInUse) {
                sInterstitialPresentPlatform = platform;
            } else {
                sInterstitialPresentPlatform = DGAdPlatform.Unknown;
            }
        } else if (DGAdType.RewardedVideo == adType) {
            if (isInUse) {
                sRewardedVideoPresentPlatform = platform;
            } else {
                sRewardedVideoPresentPlatform = DGAdPlatform.Unknown;
            }
        }
    }

    public static long getSdkFrozenMs(String sdkPlacementId) {
        // Expiry is lazy: a past entry is removed only when read here. Example: frozen until
        // 1,030,000 with now at 1,010,000 returns 20,000; at 1,030,000 or later the entry is
        // dropped and 0 is returned.
        if (null != sdkPlacementId && null != sFrozenSdkMs && sFrozenSdkMs.containsKey(sdkPlacementId)) {
            Long frozeUntilMs = sFrozenSdkMs.get(sdkPlacementId);
            if (null != frozeUntilMs) {
                long ms = System.currentTimeMillis();
                if (frozeUntilMs > ms) {
                    return frozeUntilMs.longValue() - ms;
                } else {
                    sFrozenSdkMs.remove(sdkPlacementId);
                }
            }
        }
        return 0;
    }

    public static long getSdkFrozenNums(String sdkPlacementId) {
        if (null != sdkPlacementId && null != sFrozenSdkNums) {
            Long nums = sFrozenSdkNums.get(sdkPlacementId);
            // A null id, absent map or absent entry all read as 0 failures.
            if (null != nums) return nums.longValue();
        }
        return 0;
    }

    public static void setSdkFrozenMs(long frozenMs, String sdkPlacementId) {
        if (null == sdkPlacementId) {
            DGAdLog.e("setSdkFrozenSecs sdkPlacementId is null!");
            return;
        }
        // A zero or negative duration clears the freeze instead of storing a time already past.
        if (frozenMs > 0) {
            if (null == sFrozenSdkMs) {
                sFrozenSdkMs = new HashMap<>();
            }
            // Stored as an absolute end time, so getSdkFrozenMs can work out the remaining time on
            // each call.
            Long frozenUntilMs = (System.currentTimeMillis() + frozenMs);
            sFrozenSdkMs.put(sdkPlacementId, frozenUntilMs);
        } else {
            if (null != sFrozenSdkMs) {
                sFrozenSdkMs.remove(sdkPlacementId);
            }
        }
    }

    public static void setSdkFrozenNums(long frozenNums, String sdkPlacementId) {
        if (null == sdkPlacementId) {
            DGAdLog.e("setSdkFrozenNums sdkPlacementId is null!");
            return;
        }
        // Zero or negative clears the count, which is how a successful load resets it.
        if (frozenNums > 0) {
            if (null == sFrozenSdkNums) {
                sFrozenSdkNums = new HashMap<>();
            }
            sFrozenSdkNums.put(sdkPlacementId, frozenNums);
        } else {
            if (null != sFrozenSdkNums) {
                sFrozenSdkNums.remove(sdkPlacementId);
            }
        }
    }

    public static void onAdapterDidLoad(DGAdAdapter adapter) {
        // Facebook placements only clear the freeze time, because their failures set fixed freezes
        // without counting. Other platforms also reset the failure count.
        if (DGAdPlatform.Facebook == adapter.getPlatform()) {
            setSdkFrozenMs(0, adapter.sdkPlacementId());
        } else {
            setSdkFrozenMs(0, adapter.sdkPlacementId());
            setSdkFrozenNums(0, adapter.sdkPlacementId());
        }
    }

    public static void onAdapterDidFailWithError(DGAdAdapter adapter, DGAdErrorCode errorCode) {
        if (DGAdPlatform.Facebook == adapter.getPlatform()) {
            DGAdLog.d("Facebook errorCode:%s", errorCode);
            // Facebook gets fixed freezes: 30,000 ms for NO_FILL, SERVER_ERROR or INTERNAL_ERROR
            // and 600,000 ms for LOAD_TOO_FREQUENTLY_ERROR. Any other code leaves the placement
            // unfrozen.
            if (DGAdErrorCode.NO_FILL == errorCode || DGAdErrorCode.SERVER_ERROR == errorCode || DGAdErrorCode.INTERNAL_ERROR == errorCode) {
                setSdkFrozenMs(30000, adapter.sdkPlacementId());//30 second
            } else if (DGAdErrorCode.LOAD_TOO_FREQUENTLY_ERROR == errorCode) {
                setSdkFrozenMs(600000, adapter.sdkPlacementId());//10 minute
            }
        } else {
            // A NO_CONNECTION failure leaves both the count and the freeze unchanged.
            if (DGAdErrorCode.NO_CONNECTION != errorCode) {
                updateSdkFrozen(adapter);
            }
        }
    }

    private static void updateSdkFrozen(DGAdAdapter adapter) {
        long reqNums = adapter.getFrozenReqNums();

        // Example: with getFrozenReqNums 3 and getFrozenMs 60,000, the third failure in a row
        // gives nums 3, which reaches 3 and freezes the placement for 60 seconds. Each later
        // failure raises the count and restarts the 60 seconds. A reqNums of 0 freezes on the
        // first failure.
        long nums = getSdkFrozenNums(adapter.sdkPlacementId()) + 1;

        setSdkFrozenNums(nums, adapter.sdkPlacementId());

        if (nums >= reqNums) {
            long frozenMs = adapter.getFrozenMs();
            // With frozenMs 0, failures are only counted and the placement is not frozen.
            if (frozenMs > 0) {
                setSdkFrozenMs(frozenMs, adapter.sdkPlacementId());
            }
        }
    }

    /**
     * Per-instance settings copied by assign; mFrozenReqNums and mFrozenMs drive the failure
     * freeze in updateSdkFrozen.
     */
    protected double mPrice = 0;
    protected long mFrozenReqNums = 0;
    protected long mFrozenMs = 0;
    protected DGAdCacheGroupGrade mGrade = DGAdCacheGroupGrade.Default;
    protected boolean mIsSubs = false;
    protected DGAdBidAdapter mBidAdapter = null;

    protected Map<String, Object> mInfo;
    protected DGAdType mAdType;
    protected DGAdPlatform mPlatform;
    protected String mPlatformId;

    private boolean mInvalidated = false;
    protected Boolean mLoaded = false;

    protected boolean mIsSingleton = false;
    protected String mSdkPlacementId = null;

    protected DGAdAdapter() {
    }

    /**
     * info must be non-null. The placement id is read from it under the key DGAdConfig gives for
     * the platform. If that key is empty or absent, the id stays null with an error logged, and
     * the freeze setters then log and ignore this adapter.
     */
    public DGAdAdapter(String platformId, Map<String, Object> info, DGAdType adType) {
        super();
        DGAdAssert.checkNotNull(info);
        mInfo = info;
        mAdType = adType;
        mPlatformId = platformId;
        mPlatform = DGAdConfig.getAdPlatform(platformId);

        String fieldKey = DGAdConfig.getSdkPlacmentKey(mPlatform);
        if (!TextUtils.isEmpty(fieldKey) && info.containsKey(fieldKey)) {
            mSdkPlacementId = (String) info.get(fieldKey);
        } else {
            DGAdLog.e("mSdkPlacementId init failed!platformId=%s,info=%s", platformId, info);
        }
    }

    /**
     * Copies another adapter's configuration and shares the same info map reference; mLoaded and
     * mInvalidated keep this adapter's own values.
     */
    public void assign(DGAdAdapter other) {
        mAdType = other.getAdType();
        mPlatform = other.getPlatform();
        mPlatformId = other.getPlatformId();
        mInfo = other.getInfo();
        mPrice = other.getPrice();
        mGrade = other.getGrade();
        mIsSubs = other.getIsSubs();
        mBidAdapter = other.getBidAdapter();
        mIsSingleton = other.isSingleton();
        mSdkPlacementId = other.sdkPlacementId();
        mFrozenMs = other.getFrozenMs();
        mFrozenReqNums = other.getFrozenReqNums();
    }

    public Map<String, Object> getInfo() {
        return mInfo;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public DGAdPlatform getPlatform() {
        return mPlatform;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    public DGAdCacheGroupGrade getGrade() {
        return this.mGrade;
    }

    public void setGrade(DGAdCacheGroupGrade grade) {
        this.mGrade = grade;
    }

    public boolean getIsSubs() {
        return mIsSubs;
    }

    public boolean isBidding() {
        return null != mBidAdapter;
    }

    public DGAdBidAdapter getBidAdapter() {
        return mBidAdapter;
    }

    public void setBidAdapter(DGAdBidAdapter bidAdapter) {
        mBidAdapter = bidAdapter;
    }

    public void setIsSubs(boolean isSubs) {
        mIsSubs = isSubs;
    }

    public long getFrozenReqNums() {
        return mFrozenReqNums;
    }

    public long getFrozenMs() {
        return mFrozenMs;
    }

    public void setFrozenReqNums(long nums) {
        mFrozenReqNums = nums;
    }

    public void setFrozenMs(long ms) {
        mFrozenMs = ms;
    }

    public boolean isInvalidated() {
        // Also true whenever mInfo is null, such as after assign from an invalidated adapter.
        return mInvalidated || null == mInfo;
    }

    public void invalidate() {
        // Clearing mInfo alone already makes isInvalidated true; setting the flag keeps it true as
        // well.
        mInfo = null;
        mLoaded = false;
        mInvalidated = true;
    }

    public String sdkPlacementId() {
        return mSdkPlacementId;
    }

    public void loadAd() {
        // Subclasses override this; the base version only passes false to a state check.
        DGAdAssert.checkState(false, "override me!");
    }

    public boolean isExpired() {
        return false;
    }

    public boolean isSingleton() {
        return mIsSingleton;
    }

    public void setIsSingleton(boolean isSingleton) {
        mIsSingleton = isSingleton;
    }
}
