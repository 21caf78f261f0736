/*
 * A single shared instance coordinates every ad placement for one host activity. onCreate records
 * the activity and main-thread handler, starts network monitoring and registers the native
 * renderer, then queues updateConfigs, which asks for device info and the ad config. Each of the
 * two load callbacks sets its flag, and whichever arrives second calls launchEcpm while
 * auto-launch is on. launchEcpm builds the placements from the config once and then applies any
 * token, enable, saturation and banner settings stored while no placement existed. After launch,
 * the manager forwards placement events to one listener, routes cache inserts and removals to
 * placements of the same ad type, and pauses or resumes all placements by network state and a
 * background timer started in onPause.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdConsentDialog;
import com.ixnotia.admediation.common.DGAdLifecycleManager;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdNetworkListener;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.ixnotia.admediation.natives.DGAdNativeRendererRegistry;
import com.ixnotia.admediation.natives.DGAdStaticNativeAdRenderer;
import com.ixnotia.admediation.natives.DGAdViewBinder;
import com.ixnotia.admediation.placement.DGAdBannerPlacement;
import com.ixnotia.admediation.placement.DGAdInterstitialPlacement;
import com.ixnotia.admediation.placement.DGAdNativePlacement;
import com.ixnotia.admediation.placement.DGAdRewardedVideoPlacement;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdBrowserAgent;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself as the listener for the config, device info, cache database, placements, ad
 * events and the network, so every callback from those parts runs through this one object.
 */
public class DGAdMediationManager implements DGAdConfig.DGAdConfigListener, DGS3Devices.DGS3DevicesListener, DGAdCacheDataBase.DGAdCacheDataBaseListener, DGAdPlacement.DGAdPlacementListener, DGAdEventListener, DGAdNetworkListener {
    public static final String VERSION_STRING = "7.5.5";
    //onPause后需要过多久停止刷新
    public static final int EnterBackgroundDelay = 60 * 1000;
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    private static DGAdMediationManager mInstance = null;
    private static DGAdBrowserAgent mBrowserAgent = DGAdBrowserAgent.IN_APP;//默认inapp浏览器

    /**
     * Held weakly so the manager, which is a static singleton, does not keep the activity alive;
     * getActivity returns null before onCreate or once the activity has been collected.
     */
    private WeakReference<Activity> mActivity = null; //主activity
    /**
     * Stays null until launchEcpm builds it, and launchEcpm runs its body only once; every method
     * that walks it checks for null first.
     */
    private DGAdPlacement[] mPlacements = null;
    private DGAdMediationManagerListener mListener = null;
    /**
     * Set by setNoAdDefault and checked again in launchEcpm, so a call made before launch still
     * disables the placements that launch creates.
     */
    private boolean mNoAd = false;
    /**
     * Makes pause and resume act only on a change of state; it flips only when placements exist,
     * so a pause before launch records nothing.
     */
    private boolean mPaused = false;
    /**
     * Until this is true, onPause and onResume only track the background flag and leave placements
     * and the timer alone.
     */
    private boolean mLaunched = false;
    /**
     * Set by onConfigLoaded; launch needs both this flag and mDevicesLoaded.
     */
    private boolean mEcpmLoaded = false;
    private boolean mDevicesLoaded = false;
    /**
     * True between onPause and onResume; it stops a network reconnect from resuming placements and
     * makes launchEcpm start the background timer if launch happens while the app is away.
     */
    private boolean mEnterbackground = false;
    private DGAdTimer mEnterbackgroundTimer = null;
    /**
     * When true, the second of the two load callbacks launches by itself; launch() turns it on if
     * the loads are not yet finished.
     */
    private boolean mAutoLaunch = true;
    /**
     * These four maps keep settings by placement name while no matching placement exists, and
     * launchEcpm applies them when it builds the placements.
     */
    private HashMap<String, String> mTokens = new HashMap<>();
    private HashMap<String, Boolean> mEnableds = new HashMap<>();
    private HashMap<String, BannerPos> mVisibles = new HashMap<>();
    private HashMap<String, Long> mSaturations = new HashMap<>();

    /**
     * Consent state is kept by DGAdUtils; grantConsent stores 1 and revokeConsent stores -1
     * through it.
     */
    public static boolean needConsent() {
        return DGAdUtils.needConsent();
    }

    public static void grantConsent() {
        DGAdUtils.setGDPRConsent(1);
    }

    public static void revokeConsent() {
        DGAdUtils.setGDPRConsent(-1);
    }

    /**
     * Wraps the caller's listener so the choice is recorded before the caller hears of it; a null
     * listener is allowed and only the choice is recorded.
     */
    public static void showConsent(Context context, final DGAdConsentDialog.Listener listener) {
        //显示弹框
        DGAdConsentDialog.showConsent(context, new DGAdConsentDialog.Listener() {
            @Override
            public void onDismissWithConsent(boolean consent) {
                if (consent) {
                    grantConsent();
                } else {
                    revokeConsent();
                }
                if (listener != null) {
                    listener.onDismissWithConsent(consent);
                }
            }
        });
    }

    public Activity getActivity() {
        if (mActivity != null) {
            return mActivity.get();
        }
        return null;
    }

    /**
     * Linear search by name that returns the first match; it returns null before launch, for a
     * name missing from the config, or for a null name.
     */
    public DGAdPlacement getPlacement(String placement) {
        DGAdPlacement ret = null;
        if (mPlacements != null) {
            //遍历所有广告位置
            for (DGAdPlacement place : mPlacements) {
                //如果广告位置名字相同
                if (place.getPlacement().equals(placement)) {
                    ret = place;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Synchronized so two threads calling first cannot each create an instance.
     */
    public static synchronized DGAdMediationManager getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdMediationManager();
        }
        return mInstance;
    }

    public DGAdMediationManagerListener getListener() {
        return mListener;
    }

    public void setListener(DGAdMediationManagerListener listener) {
        mListener = listener;
    }

    public void setContentView(View view) {
        DGAdUtils.setContentView(view);
    }

    public void showPlacement(String placement) {
        showPlacement(placement, false);
    }

    /**
     * 显示广告位广告
     *
     * @param placement 广告位
     * @param enforce   是否强制
     */
    public void showPlacement(String placement, boolean enforce) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            place.showAD(enforce);
        }
    }

    public void showPlacementByPlatforms(final String placement, final long platforms) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            place.showADByPlatforms(platforms);
        }
    }

    /**
     * Before launch, this drops a pending banner request so launchEcpm will not show it.
     */
    public void hidePlacement(final String placement) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            place.hideAD();
        } else {
            mVisibles.remove(placement);
        }
    }

    public void pauseRefreshTimer(final String placement) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            place.pauseRefreshTimer();
        }
    }

    public void resumeRefreshTimer(final String placement) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            place.resumeRefreshTimer();
        }
    }

    /**
     * Returns false whenever the placement does not exist, including before launch.
     */
    public boolean hasCached(final String placement) {
        boolean ret = false;
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            ret = place.hasCached();
        }
        return ret;
    }

    public boolean hasCached(final String placement, final long platform) {
        boolean ret = false;
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            ret = place.hasCached(platform);
        }
        return ret;
    }

    public boolean hasCacheByPlatforms(final String placement, final long platforms) {
        boolean ret = false;
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            ret = place.hasCacheByPlatforms(platforms);
        }
        return ret;
    }

    /**
     * Reads the shared cache database directly, so it does not depend on any placement existing.
     */
    public int cacheCount(final DGAdType adtype) {
        return DGAdCacheDataBase.getInstance().cacheCount(adtype);
    }

    public int cacheCount(final DGAdType adtype, final long platforms) {
        return DGAdCacheDataBase.getInstance().cacheCount(adtype, platforms);
    }

    public boolean shouldPresentSubs(final String placement) {
        boolean ret = false;
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            ret = place.shouldPresentSubs();
        }
        return ret;
    }

    /**
     * After launch this reads the current top of the placement's token collection; before launch
     * it reads the pending map and gives null when nothing was set.
     */
    public String getToken(final String placement) {
        String ret;
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            ret = place.getTokens().top();
        } else {
            ret = mTokens.get(placement);
        }
        return ret;
    }

    /**
     * A null token removes the pending entry; launchEcpm passes whatever the map holds, which is
     * null for names never set.
     */
    public void setToken(final String placement, final String token) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            place.getTokens().set(token);
        } else {
            if (token != null) {
                mTokens.put(placement, token);
            } else {
                mTokens.remove(placement);
            }
        }
    }

    /**
     * @param placement 广告位置
     * @param enable    是否开启该广告位置
     */
    public void enablePlacement(String placement, boolean enable) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            place.enableCache(enable);
        } else {
            mEnableds.put(placement, enable);
        }
    }

    public void enablePlacementSubs(String placement) {
    }

    /**
     * Interstitial and rewarded placements are never disabled here. The flag is kept so placements
     * created later get the same treatment, and the disabled entries keep launch from enabling them.
     */
    public void setNoAdDefault() {
        mNoAd = true;
        if (mPlacements != null) {
            for (DGAdPlacement placement : mPlacements) {
                if (DGAdType.RewardedVideo == placement.getAdtype() || DGAdType.Interstitial == placement.getAdtype()) {

                } else {
                    mEnableds.put(placement.getPlacement(), false);
                    enablePlacement(placement.getPlacement(), false);
                }
            }
        }
    }

    public void overrideSchedualInterval(long seconds) {
    }

    /**
     * A pending value is applied at launch only if the placement ends up enabled.
     */
    public void overridePlacementSaturation(String placement, long saturation) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null) {
            place.overridePlacementSaturation(saturation);
        } else {
            mSaturations.put(placement, saturation);
        }
    }

    /**
     * Returns null unless the name belongs to a native placement.
     */
    public DGAdNativeAdapter getNativeAd(String placement) {
        DGAdNativeAdapter ret = null;
        DGAdPlacement place = getPlacement(placement);
        if (place != null && place instanceof DGAdNativePlacement) {
            ret = ((DGAdNativePlacement) place).getNativeAd();
        }
        return ret;
    }

    public void setNativeLayoutParams(String placement, RelativeLayout.LayoutParams layoutParams) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null && place instanceof DGAdNativePlacement) {
            ((DGAdNativePlacement) place).setLayoutParams(layoutParams);
        }
    }

    //Banner and Hbanner

    public void showBanner(String placement, boolean top, boolean immediately) {
        // Defaults the anchor to DGAdAnchor.Right.
        showBanner(placement, top, immediately, DGAdAnchor.Right);
    }

    /**
     * Any DGAdBannerPlacement is accepted here, and launch builds Bbanner placements as that class
     * too; when no banner placement matches, the position is stored, and launch replays it only
     * for Banner and Hbanner with immediately set to false.
     */
    public void showBanner(String placement, boolean top, boolean immediately, DGAdAnchor anchor) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null && place instanceof DGAdBannerPlacement) {
            DGAdBannerPlacement b = (DGAdBannerPlacement) place;
            b.setPosition(top, anchor);
            b.showAD(immediately);
        } else {
            mVisibles.put(placement, new BannerPos(top, anchor));
        }
    }

    //Bbanner

    public void showBbanner(String placement, final Rect frame, final boolean scrollable) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null && place.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement b = (DGAdBannerPlacement) place;
            b.setFrame(frame.left, frame.top, frame.width(), frame.height(), scrollable);
            b.showAD(false);
        }
    }

    /**
     * With clean set the ad is removed through cleanAd; otherwise it is only hidden and can be
     * shown again by resumeBbanner.
     */
    public void hideBbanner(String placement, boolean clean) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null && place.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement banner = (DGAdBannerPlacement) place;
            if (clean) {
                banner.cleanAd();
            } else {
                banner.hideAD();
            }
        }
    }

    public void resumeBbanner(String placement) {
        resumeBbanner(placement, null);
    }

    /**
     * A token is pushed only when it is non-empty and differs from the current top, so repeated
     * calls do not stack copies: with top "a", a token "a" pushes nothing and "b" pushes "b"; the
     * banner is then shown with showAD(true).
     */
    public void resumeBbanner(String placement, final String token) {
        DGAdPlacement place = getPlacement(placement);
        if (place != null && place.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement banner = (DGAdBannerPlacement) place;
            if (token != null && !token.isEmpty()) {
                String oldtoken = banner.getTokens().top();
                if (oldtoken == null || !token.equals(oldtoken)) {
                    banner.getTokens().push(token);
                }
            }
            banner.showAD(true);
        }
    }

    /**
     * Static and shared by every caller; it defaults to IN_APP.
     */
    public static DGAdBrowserAgent getBrowserAgent() {
        return mBrowserAgent;
    }

    public static void setBrowserAgent(DGAdBrowserAgent browserAgent) {
        mBrowserAgent = browserAgent;
    }

    public boolean isAutoLaunch() {
        return mAutoLaunch;
    }

    public void setAutoLaunch(boolean autoLaunch) {
        mAutoLaunch = autoLaunch;
    }

    /**
     * Context, handler and the network monitor are set before anything can post work, and the
     * cache and device listeners are set before updateConfigs is queued, so neither load callback
     * can arrive before this manager is listening.
     */
    public void onCreate(Activity activity, String defaultPackageName) {
        Log.i("DGAd", "VERSION_STRING=" + VERSION_STRING);

        mActivity = new WeakReference<>(activity);
        //创建主界面handler
        Handler mainLoopHandler = new Handler(Looper.getMainLooper());
        //设置上下文
        DGAdUtils.setContext(activity);
        //设置主界面handler
        DGAdUtils.setHandler(mainLoopHandler);
        //获取网断开连接监控单例实例
        DGAdNetwork.getInstance(activity);

        // A null or empty name leaves the config and device info on their own package name.
        if (defaultPackageName != null && !defaultPackageName.isEmpty()) {
            //设置配置及设备信息使用的包名
            DGAdConfig.setPackageName(defaultPackageName);
            DGS3Devices.setPackageName(defaultPackageName);
        }

        //原生广告样本
        //Add the renderer to your ad renderer registry.
        try {
            // NoSuchFieldError is the linkage error raised when one of these layout or id fields
            // is missing at run time; it is caught so onCreate still finishes, but without the
            // native renderer.
            DGAdStaticNativeAdRenderer adRenderer = new DGAdStaticNativeAdRenderer(
                    new DGAdViewBinder.Builder(R.layout.native_ad_layout)
                            .titleId(R.id.native_title)
                            .textId(R.id.native_text)
                            .mediaLayoutId(R.id.native_mediaLayout)
                            .iconImageId(R.id.native_icon_image)
                            .callToActionId(R.id.native_cta)
                            .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                            .build());

            DGAdNativeRendererRegistry.getInstance().registerAdRenderer(adRenderer);
        } catch (NoSuchFieldError e) {
            e.printStackTrace();
        }

        //监听广告缓存数据库
        DGAdCacheDataBase.getInstance().setListener(this);
        //监听设备信息加载
        DGS3Devices.getInstance().setListener(this);
        //获取广告生命周期管理器单例实例并设置上下文
        DGAdLifecycleManager.getInstance().onCreate(activity);

        //获取上下文并在主界面执行更新配置信息
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                updateConfigs();
            }
        }, 0);

    }

    public void onStart(Activity activity) {
        DGAdLifecycleManager.getInstance().onStart(activity);
    }

    public void onStop(Activity activity) {
        DGAdLifecycleManager.getInstance().onStop(activity);
    }

    /**
     * 进入后台:启动后台计时器并暂停banner/hbanner刷新
     */
    public void onPause(Activity activity) {
        mEnterbackground = true;
        if (mLaunched) {
            stopEnterBackgroundTimer();
            startEnterBackgroundTimer();
            if (mPlacements != null) {
                //通知banner/hbanner广告组件暂停刷新timer
                for (DGAdPlacement placement : mPlacements) {
                    if (placement.getAdtype() == DGAdType.Banner || placement.getAdtype() == DGAdType.Hbanner) {
                        placement.pauseRefreshTimer();
                    }
                }
            }
        }
        DGAdLifecycleManager.getInstance().onPause(activity);
    }

    /**
     * 回到前台:网络已连接时恢复广告请求及banner/hbanner刷新
     */
    public void onResume(Activity activity) {
        mEnterbackground = false;
        stopEnterBackgroundTimer();
        if (mLaunched) {
            //获取网络连接信息
            NetworkInfo networkInfo = DGAdNetwork.getInstance(activity).getNetworkInfo();
            //网络已连接
            if (networkInfo != null && networkInfo.isConnected()) {
                //恢复广告请求
                this.resume();
                if (mPlacements != null) {
                    //通知banner/hbanner广告组件恢复刷新timer
                    for (DGAdPlacement placement : mPlacements) {
                        if (placement.getAdtype() == DGAdType.Banner || placement.getAdtype() == DGAdType.Hbanner) {
                            placement.resumeRefreshTimer();
                        }
                    }
                }
            }
        }
        DGAdLifecycleManager.getInstance().onResume(activity);
    }

    /**
     * Stops network monitoring first so no status callback reaches placements while they are being
     * destroyed.
     */
    public void onDestroy(Activity activity) {
        //停止Network检测
        DGAdNetwork.getInstance(activity).stopMonitoring();
        DGAdLifecycleManager.getInstance().onDestroy(activity);
        if (mPlacements != null) {
            //通知所有广告组件销毁
            for (DGAdPlacement placement : mPlacements) {
                placement.destroy();
            }
        }
        stopEnterBackgroundTimer();
    }

    public void onRestart(Activity activity) {
        DGAdLifecycleManager.getInstance().onRestart(activity);
    }

    public boolean onBackPressed(Activity activity) {
        return DGAdLifecycleManager.getInstance().onBackPressed(activity);
    }

    /**
     * 启动Ad Mediation
     */
    public void launch() {
        if (mEcpmLoaded && mDevicesLoaded) {
            launchEcpm();
        } else {
            if (!mAutoLaunch) {
                mAutoLaunch = true;
            }
        }
    }

    /**
     * mPaused is set only when placements exist: pause() before launch leaves it false, so a later
     * resume() does nothing.
     */
    public void pause() {
        if (!mPaused) {
            if (mPlacements != null) {
                mPaused = true;
                for (DGAdPlacement placement : mPlacements) {
                    placement.pause();
                }
            }
        }
    }

    public void resume() {
        if (mPaused) {
            if (mPlacements != null) {
                mPaused = false;
                for (DGAdPlacement placement : mPlacements) {
                    placement.resume();
                }
            }
        }
    }

    /**
     * 设备加载完成回调
     *
     * @param manager
     */
    @Override
    public void onDevicesLoaded(DGS3Devices manager) {
        DGAdLog.d("onDevicesLoaded");
        mDevicesLoaded = true;

        if (mEcpmLoaded) {
            if (mAutoLaunch) {
                this.launchEcpm();
            }
        }
    }

    /**
     * 配置加载完成回调
     *
     * @param config
     */
    @Override
    public void onConfigLoaded(DGAdConfig config) {
        DGAdLog.d("onConfigLoaded");
        mEcpmLoaded = true;

        if (mDevicesLoaded) {
            if (mAutoLaunch) {
                this.launchEcpm();
            }
        }
    }

    /**
     * 更新设备信息跟配置信息
     */
    private void updateConfigs() {
        //更新设备信息
        DGS3Devices.getInstance().updateDevices();
        //更新配置
        DGAdConfig.getInstance().updateConfig(this);
    }

    /**
     * 配置加载完成并配置设备信息完成回调
     */
    private void launchEcpm() {
        if (mLaunched) {
            return;
        }
        mLaunched = true;

        if (DGS3Devices.getInstance().isLowDevice()) {
            DGAdConfig.getInstance().setStrategy(DGAdCacheStrategy.Min);
        } else {
            DGAdConfig.getInstance().setStrategy(DGAdCacheStrategy.Max);
        }

        //广告配置成功建立广告位置
        String[] placements = DGAdConfig.getInstance().getPlacements();
        // With no placements in the config, mPlacements stays null, but network monitoring and the
        // launch callback below still run.
        if (placements != null && placements.length > 0) {
            //初始化广告位置列表
            List<DGAdPlacement> list = new ArrayList<>(placements.length);
            //遍历广告位置
            for (String placement : placements) {
                //获取所有广告平台跟优先级等信息
                JSONObject jsonObject = DGAdConfig.getInstance().getPlatforms(placement);
                // Placements whose platform object is null or empty are skipped, so mPlacements
                // can hold fewer entries than the config lists.
                if (jsonObject != null && jsonObject.length() != 0) {
                    //实例化广告组件
                    DGAdPlacement pc = null;
                    //获取广告类型
                    DGAdType adtype = DGAdConfig.getAdType(placement);
                    // Banner, Hbanner and Bbanner share DGAdBannerPlacement; an unknown type is
                    // logged and left out.
                    if (DGAdType.Banner == adtype) {
                        pc = new DGAdBannerPlacement(placement);
                    } else if (DGAdType.Hbanner == adtype) {
                        pc = new DGAdBannerPlacement(placement);
                    } else if (DGAdType.Bbanner == adtype) {
                        pc = new DGAdBannerPlacement(placement);
                    } else if (DGAdType.Interstitial == adtype) {
                        pc = new DGAdInterstitialPlacement(placement);
                    } else if (DGAdType.RewardedVideo == adtype) {
                        pc = new DGAdRewardedVideoPlacement(placement);
                    } else if (DGAdType.Native == adtype) {
                        pc = new DGAdNativePlacement(placement);
                    } else {
                        DGAdLog.e("unknown ad type=%s", adtype);
                    }
                    if (pc != null) {
                        pc.setListener(this);
                        list.add(pc);
                    }
                }
            }
            //初始化广告组件
            mPlacements = list.toArray(new DGAdPlacement[list.size()]);
            // This runs after mPlacements is assigned, so setNoAdDefault can walk the new
            // placements, and before the loop below, so its false entries in mEnableds decide the
            // enable step.
            if (mNoAd) {
                //设置无广告
                setNoAdDefault();
            }

            //遍历所有广告位
            for (DGAdPlacement placement : mPlacements) {
                String placementName = placement.getPlacement();
                String token = mTokens.get(placementName);
                //设置广告位Token
                placement.getTokens().set(token);

                //是否使能广告位
                Boolean enable = mEnableds.get(placementName);
                // A missing entry counts as enabled; saturation is overridden only on the enabled
                // branch.
                if (enable != null && !enable) {
                    //不使能该广告位
                    placement.enableCache(false);
                } else {
                    //使能该广告位
                    placement.enableCache(true);
                    if (mSaturations.containsKey(placementName)) {
                        //设置广告位饱和度
                        Long saturation = mSaturations.get(placementName);
                        if (saturation != null) {
                            placement.overridePlacementSaturation(saturation);
                        }
                    }
                }

                // showBanner now finds the placement, so the replay shows it directly instead of
                // storing the position again.
                if (DGAdType.Banner == placement.getAdtype() || DGAdType.Hbanner == placement.getAdtype()) {
                    BannerPos bannerPos = mVisibles.get(placementName);
                    if (bannerPos != null) {
                        //显示启动前请求显示的banner
                        showBanner(placementName, bannerPos.top, false, bannerPos.anchor);
                    }
                }
            }
        }
        // The listener is registered, monitoring starts, and the current status is applied at
        // once; because mPaused is false here, a connected network leaves placements as they are
        // and a disconnected one pauses them.
        Context context = DGAdUtils.getContext();
        //注册网络状态改变回调
        DGAdNetwork.getInstance(context).registerListener(this);
        //开启监听网络状态
        DGAdNetwork.getInstance(context).startMonitoring();
        //回调网络状态改变
        onNetworkStatusDidChange(DGAdNetwork.getInstance(context).getNetworkInfo());
        if (mListener != null) {
            //通知广告媒介以启动
            mListener.onAdMediationDidLaunch();
        }
        // onPause does not start the timer before launch, so a launch that happens while in the
        // background starts it here.
        if (mEnterbackground) {
            stopEnterBackgroundTimer();
            startEnterBackgroundTimer();
        }
    }

    //DGAdCacheDataBase.DGAdCacheDataBaseListener
    @Override
    public void onCacheDidInsert(DGAdCacheDataBase cache, final DGAdAdapter adapter) {
        if (mPlacements == null) {
            return;
        }
        //通知广告组件插入回调
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mPlacements == null) {
                    return;
                }
                for (DGAdPlacement placement : mPlacements) {
                    if (placement.getAdtype() == adapter.getAdType()) {
                        placement.onAdapterCached(adapter);
                    }
                }
            }
        }, 0);
    }

    @Override
    public void onCacheDidRemove(DGAdCacheDataBase cache, final DGAdAdapter adapter) {
        if (mPlacements == null) {
            return;
        }
        //通知广告组件移除回调
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mPlacements == null) {
                    return;
                }

                for (DGAdPlacement placement : mPlacements) {
                    if (placement.getAdtype() == adapter.getAdType()) {
                        placement.onAdapterRemoved(adapter);
                    }
                }
            }
        }, 0);
    }

    //DGAdPlacement.DGAdPlacementListener

    @Override
    public boolean hasRequest(final DGAdPlacement placement, final String platform) {
        boolean ret = false;
        if (mPlacements == null) {
            return false;
        }

        //判断其他广告组件是否处于请求的状态
        for (DGAdPlacement adPlacement : mPlacements) {
            if (adPlacement != placement) {
                if (adPlacement.hasRequest(platform)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public boolean hasRequestAd(final DGAdPlacement placement, final DGAdType adtype, final DGAdPlatform platform) {
        boolean ret = false;
        if (mPlacements == null) {
            return false;
        }

        //判断其他广告组件是否处于请求的状态
        for (DGAdPlacement adPlacement : mPlacements) {
            if (adPlacement != placement) {
                if (adPlacement.hasRequest(adtype, platform)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * This and the other placement callbacks log the event and pass it through to mListener only
     * when one is set.
     */
    @Override
    public void onPlacementRequest(final DGAdPlacement placement) {
        DGAdLog.v("onPlacementRequest:%s", placement.getPlacement());

        if (mListener != null) {
            mListener.onPlacementRequest(placement);
        }
    }

    @Override
    public void onPlacementClick(final DGAdPlacement placement, final String platform, Object ext) {
        DGAdLog.d("onPlacementClick:%s:%s", placement.getPlacement(), platform);

        if (mListener != null) {
            mListener.onPlacementClick(placement, platform, ext);
        }
    }

    @Override
    public void onPlacementSDKRequest(final DGAdPlacement placement, final String platform) {
        DGAdLog.v("onPlacementSDKRequest:%s:%s", placement.getPlacement(), platform);

        if (mListener != null) {
            mListener.onPlacementSDKRequest(placement, platform);
        }
    }

    @Override
    public void onPlacementFilled(final DGAdPlacement placement, final String platform) {
        DGAdLog.d("onPlacementFilled:%s:%s", placement.getPlacement(), platform);

        if (mListener != null) {
            mListener.onPlacementFilled(placement, platform);
        }
    }

    @Override
    public void onPlacementWillImpression(final DGAdPlacement placement, final String platform, Object ext) {
        DGAdLog.d("onPlacementWillImpression:%s:%s", placement.getPlacement(), platform);

        if (mListener != null) {
            mListener.onPlacementWillImpression(placement, platform, ext);
        }
    }

    @Override
    public void onPlacementImpression(final DGAdPlacement placement, final String platform, Object ext) {
        DGAdLog.d("onPlacementImpression:%s:%s", placement.getPlacement(), platform);

        if (mListener != null) {
            mListener.onPlacementImpression(placement, platform, ext);
        }

        // For an interstitial or rewarded impression from either of the two platforms tested
        // below, subs are enabled on this placement and on every other interstitial and rewarded
        // placement.
        if (placement.getAdtype() == DGAdType.Interstitial || placement.getAdtype() == DGAdType.RewardedVideo) {
            DGAdPlatform pf = DGAdConfig.getAdPlatform(platform);
            //分析是否第三方SDK广告平台
            if (DGAdPlatform.Adsense == pf || DGAdPlatform.Facebook == pf) {
                //激活该广告组件
                placement.enableSubs(true);
                //遍历其他广告组件
                for (DGAdPlacement pc : mPlacements) {
                    //如果是激励广告及插页广告其他组件
                    if (placement != pc && (pc.getAdtype() == DGAdType.Interstitial || pc.getAdtype() == DGAdType.RewardedVideo)) {
                        pc.enableSubs(true);
                    }
                }
            }
        }
    }

    @Override
    public void onBannerDidRefresh(final DGAdPlacement placement, final String platform) {
        DGAdLog.d("onBannerDidRefresh:%s:%s", placement.getPlacement(), platform);

        if (mListener != null) {
            mListener.onBannerDidRefresh(placement, platform);
        }
    }

    @Override
    public void onBannerDidFailToRefresh(final DGAdPlacement placement, final String platform) {
        DGAdLog.d("onBannerDidFailToRefresh:%s", placement.getPlacement());

        if (mListener != null) {
            mListener.onBannerDidFailToRefresh(placement, platform);
        }
    }

    @Override
    public void onInterstitialDismissed(final DGAdPlacement placement, final String platform) {
        DGAdLog.d("onInterstitialDismissed:%s:%s", placement.getPlacement(), platform);

        if (mListener != null) {
            mListener.onInterstitialDismissed(placement, platform);
        }
    }

    @Override
    public void onRewardedVideoPlayCompleted(final DGAdPlacement placement, final String platform) {
        DGAdLog.d("onRewardedVideoPlayCompleted:%s:%s", placement.getPlacement(), platform);

        if (mListener != null) {
            mListener.onRewardedVideoPlayCompleted(placement, platform);
        }
    }

    @Override
    public void onRewardedVideoDidFailToPlay(final DGAdPlacement placement, final String platform) {
        DGAdLog.d("onRewardedVideoDidFailToPlay:%s:%s", placement.getPlacement(), platform);

        if (mListener != null) {
            mListener.onRewardedVideoDidFailToPlay(placement, platform);
        }
    }

    @Override
    public void onRewardedVideoDidDisappear(final DGAdPlacement placement, final String platform) {
        DGAdLog.d("onRewardedVideoDidDisappear:%s:%s", placement.getPlacement(), platform);

        if (mListener != null) {
            mListener.onRewardedVideoDidDisappear(placement, platform);
        }
    }

    /**
     * The event goes to placements of the same ad type in order, and the first one that returns
     * non-null claims it; the method returns whether any placement claimed it.
     */
    @Override
    public boolean onAdDidLoadEvent(DGAdEvent event) {
        if (mPlacements == null) {
            return false;
        }
        boolean ret = false;

        for (DGAdPlacement placement : mPlacements) {
            if (placement.getAdtype() == event.getAdType()) {
                if (placement.onAdDidLoadEvent(event) != null) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    //DGAdNetworkListener

    /**
     * 网络状态改变回调
     *
     * @param networkInfo 网络信息
     */
    @Override
    public void onNetworkStatusDidChange(NetworkInfo networkInfo) {
        if (networkInfo != null && networkInfo.isConnected()) {
            if (!mEnterbackground) {
                //恢复广告请求
                this.resume();
            }
        } else {
            this.pause();
        }
    }

    /**
     * Does nothing while a timer is pending; the callback clears the field before pausing so a
     * later onPause can start a new timer.
     */
    private void startEnterBackgroundTimer() {
        if (mEnterbackgroundTimer == null) {
            mEnterbackgroundTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    mEnterbackgroundTimer = null;
                    DGAdMediationManager.this.pause();
                }
            }, EnterBackgroundDelay, false);
            mEnterbackgroundTimer.scheduleNow();
        }
    }

    /**
     * Invalidates the pending timer so its pause never runs, and clears the field so
     * startEnterBackgroundTimer can create another.
     */
    private void stopEnterBackgroundTimer() {
        if (mEnterbackgroundTimer != null) {
            mEnterbackgroundTimer.invalidate();
            mEnterbackgroundTimer = null;
        }
    }

    public static String getVersion() {
        return VERSION_STRING;
    }

    /**
     * Receives the events forwarded above; onAdMediationDidLaunch is called at the end of
     * launchEcpm, after placements are built and network monitoring has started.
     */
    public interface DGAdMediationManagerListener {
        void onAdMediationDidLaunch();

        void onPlacementRequest(final DGAdPlacement placement);

        void onPlacementSDKRequest(final DGAdPlacement placement, final String platform);

        void onPlacementFilled(final DGAdPlacement placement, final String platform);

        void onPlacementWillImpression(final DGAdPlacement placement, final String platform, Object ext);

        void onPlacementImpression(final DGAdPlacement placement, final String platform, Object ext);

        void onPlacementClick(final DGAdPlacement placement, final String platform, Object ext);

        void onBannerDidRefresh(final DGAdPlacement placement, final String platform);

        void onBannerDidFailToRefresh(final DGAdPlacement placement, final String platform);

        void onInterstitialDismissed(final DGAdPlacement placement, final String platform);

        void onRewardedVideoPlayCompleted(final DGAdPlacement placement, final String platform);

        void onRewardedVideoDidFailToPlay(final DGAdPlacement placement, final String platform);

        void onRewardedVideoDidDisappear(final DGAdPlacement placement, final String platform);
    }

    /**
     * The pending banner request kept in mVisibles until launch replays it through showBanner.
     */
    static class BannerPos {
        public boolean top;
        public DGAdAnchor anchor;

        public BannerPos(boolean top, DGAdAnchor anchor) {
            this.top = top;
            this.anchor = anchor;
        }
    }
}
