/*
 * Drives the mediation manager under Robolectric, with tests advancing the main looper through
 * idle so that timers and posted work run at set simulated times. Before each test, setUp nulls
 * the singletons and adapter statics, builds a started activity and installs a proxy listener that
 * logs every callback as a string. Assertions then read that log, either whole or through take and
 * shows, which also clear it. shows further removes the loading noise so that only presentation
 * events remain. tearDown destroys the manager for the activity after every test.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ixnotia.admediation.adapter.DGAdBannerAdapter;
import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.ixnotia.admediation.placement.DGAdBannerPlacement;
import com.ixnotia.admediation.placement.DGAdInterstitialPlacement;
import com.ixnotia.admediation.placement.DGAdNativePlacement;
import com.ixnotia.admediation.placement.DGAdRewardedVideoPlacement;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The manager's jobs as a game calls them, with the shipped config and the network stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DGAdMediationManagerTest {
    /**
     * Holds one entry per listener callback, such as "PlacementFilled Interstitial applovin_high";
     * take and shows drain it.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private DGAdMediationManager mgr;

    /**
     * Sets a private static field through reflection; the null receiver works because the field is
     * static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Fresh singletons: the sandbox keeps statics from test to test. */
    @Before
    public void setUp() throws Exception {
        // Besides each sInstance singleton, this also clears the banner request manager, the
        // manager itself, the shared parent layout and the adapter's in-use and freeze maps,
        // because tests assert freeze counts starting from zero.
        for (Class<?> type : new Class<?>[]{DGAdCacheDataBase.class, DGAdRequestMgr.class, DGAdBidRequestMgr.class,
                DGAdConfig.class, DGS3Devices.class, DGAdNetwork.class}) {
            setStatic(type, "sInstance", null);
        }
        setStatic(DGAdRequestMgr.class, "sBannerInstance", null);
        setStatic(DGAdMediationManager.class, "mInstance", null);
        setStatic(DGAdUtils.class, "sAdParentLayout", null);
        for (String name : new String[]{"sInUseSdkIds", "sFrozenSdkMs", "sFrozenSdkNums"}) {
            setStatic(DGAdAdapter.class, name, null);
        }
        // setup drives the activity through create, start and resume, so it can host dialogs and
        // banner views.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        mgr = DGAdMediationManager.getInstance();
        // The proxy answers every listener method the same way. It drops the first two letters of
        // the method name, then appends the placement name and any second argument. So
        // onPlacementFilled with the Interstitial placement and "applovin_high" logs
        // "PlacementFilled Interstitial applovin_high".
        mgr.setListener((DGAdMediationManager.DGAdMediationManagerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DGAdMediationManager.DGAdMediationManagerListener.class},
                (proxy, method, args) -> {
                    events.add(method.getName().substring(2) + (args == null ? "" : " "
                            + ((DGAdPlacement) args[0]).getPlacement() + (args.length > 1 ? " " + args[1] : "")));
                    return null;
                }));
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that already destroyed the manager themselves.
        mgr.onDestroy(activity);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, running every timer and posted task due within ms;
        // with zero it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void launch() {
        mgr.onCreate(activity, activity.getPackageName());
        // Lets the work that onCreate posted run before the test looks for the launch event.
        idle(0);
    }

    private boolean saw(String event) {
        return events.contains(event);
    }

    /** Events since the last call. */
    private List<String> take() {
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    /** Events since the last call, without the loading the waterfalls do meanwhile. */
    private List<String> shows() {
        List<String> seen = take();
        // && binds tighter than ||, so every SDK request is removed, but fill events are removed
        // only when they are not for subs ads; subs fills stay visible.
        seen.removeIf(event -> event.startsWith("PlacementSDKRequest") || event.startsWith("PlacementFilled") && !event.contains("subs"));
        return seen;
    }

    @Test
    public void consentIsAskedInTheGdprRegionUntilAnswered() {
        Locale locale = Locale.getDefault();
        // Locale.setDefault is JVM-wide, which is why the finally block restores it; the German
        // locale is expected to put the device under GDPR.
        Locale.setDefault(Locale.GERMANY);
        try {
            DGAdUtils.setContext(activity);
            assertTrue(DGAdMediationManager.needConsent());
            assertTrue(DGAdUtils.fallUnderGDPR());
            DGAdMediationManager.grantConsent();
            assertFalse(DGAdMediationManager.needConsent());
            assertFalse("a granted consent lifts the restrictions AppLovin is told of", DGAdUtils.fallUnderGDPR());
            // Zero clears the stored answer. The loop then leaves -1 after the negative button and
            // 1 after the positive one.
            DGAdUtils.setGDPRConsent(0);
            List<Boolean> answers = new ArrayList<>();
            for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                // Each pass opens a new dialog and clicks one button. answers receives false for a
                // refusal and true for an acceptance, and either answer ends the need to ask.
                DGAdMediationManager.showConsent(activity, answers::add);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
                idle(0);
                assertFalse(DGAdMediationManager.needConsent());
                assertEquals(button == DialogInterface.BUTTON_POSITIVE ? 1 : -1,
                        DGAdUtils.getSharedPreferences().getInt("dgad_gdpr_consent", 0));
            }
            assertEquals(List.of(false, true), answers);
            // Revoking stores -1, the same value a refusal leaves, and the AppLovin restrictions
            // apply again.
            DGAdMediationManager.revokeConsent();
            assertEquals(-1, DGAdUtils.getSharedPreferences().getInt("dgad_gdpr_consent", 0));
            assertTrue(DGAdUtils.fallUnderGDPR());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void autoLaunchBuildsEveryPlacementWithMaxStrategy() {
        // setAutoLaunch is never called here, so onCreate alone launches, and the test expects the
        // Max strategy on this default device.
        launch();
        assertTrue(saw("AdMediationDidLaunch"));
        assertEquals(DGAdCacheStrategy.Max, DGAdConfig.getInstance().getStrategy());
        assertTrue(mgr.getPlacement("Banner") instanceof DGAdBannerPlacement);
        assertTrue(mgr.getPlacement("Hbanner") instanceof DGAdBannerPlacement);
        assertEquals(DGAdType.Bbanner, mgr.getPlacement("Bbanner").getAdtype());
        assertTrue(mgr.getPlacement("Interstitial") instanceof DGAdInterstitialPlacement);
        assertTrue(mgr.getPlacement("RewardedVideo") instanceof DGAdRewardedVideoPlacement);
        assertTrue(mgr.getPlacement("Native") instanceof DGAdNativePlacement);
    }

    @Test
    public void manualLaunchWaitsForLaunchAndALowDeviceGetsMin() {
        // The model is set before launch because the cache strategy is picked at launch; this
        // model is expected to get Min.
        ShadowBuild.setModel("Redmi 4A");
        mgr.setAutoLaunch(false);
        launch();
        assertFalse(saw("AdMediationDidLaunch"));
        assertNull(mgr.getPlacement("Interstitial"));
        // With auto launch off, placements exist only after this call, which also fires the launch
        // event.
        mgr.launch();
        assertTrue(saw("AdMediationDidLaunch"));
        assertEquals(DGAdCacheStrategy.Min, DGAdConfig.getInstance().getStrategy());
        idle(3000);
        assertTrue("the shared request manager fills too", mgr.hasCached("Interstitial"));
    }

    @Test
    public void placementsFillOnTheTimer() {
        launch();
        assertFalse(mgr.hasCached("Interstitial"));
        // Nothing is cached right after launch; three simulated seconds let the waterfalls request
        // and fill.
        idle(3000);
        assertTrue(saw("PlacementSDKRequest Interstitial applovin_high"));
        assertTrue(saw("PlacementFilled Interstitial applovin_high"));
        assertTrue(saw("PlacementFilled Native facebook_high"));
        assertTrue(mgr.hasCached("Interstitial"));
        assertTrue(mgr.hasCached("Interstitial", DGAdCacheGroupGrade.High.getValue()));
        assertFalse(mgr.hasCached("Interstitial", DGAdCacheGroupGrade.Low.getValue()));
        assertTrue(mgr.hasCacheByPlatforms("Interstitial", DGAdPlatform.AppLovin.getValue()));
        assertFalse(mgr.hasCacheByPlatforms("Interstitial", DGAdPlatform.Facebook.getValue()));
        assertEquals(1, mgr.cacheCount(DGAdType.Interstitial, DGAdCacheGroupGrade.High.getValue()));
        // Two Interstitial ads are cached but only one is High, and none is Low, so the other sits
        // in a further grade.
        assertEquals(2, mgr.cacheCount(DGAdType.Interstitial));
        assertFalse("no adapter loads IronSource", events.toString().contains("ironsource2_rv"));
    }

    @Test
    public void aNoFillCountsTowardsTheFreezeAndTheWaterfallMovesOn() throws Exception {
        mgr.setAutoLaunch(false);
        launch();
        // The config is edited after onCreate loaded it but before launch built the placements, so
        // applovin_high requests with a blanked zone id and gets no fill.
        DGAdConfig.getInstance().getPlatforms("Interstitial").getJSONObject("applovin_high").put("zone_id", "");
        mgr.launch();
        idle(4000);
        assertTrue(saw("PlacementSDKRequest Interstitial applovin_high"));
        assertFalse(saw("PlacementFilled Interstitial applovin_high"));
        // That single no-fill is counted once toward the freeze, and the waterfall moves on to
        // applovin_middle.
        assertEquals(1, DGAdAdapter.getSdkFrozenNums(""));
        assertTrue(saw("PlacementFilled Interstitial applovin_middle"));
    }

    @Test
    public void interstitialShowsThroughAppLovinRouterAndReportsItsEvents() {
        launch();
        take();
        mgr.showPlacement("Interstitial");
        assertEquals("nothing cached: only the request", List.of("PlacementRequest Interstitial"), take());
        assertNull(ShadowDialog.getLatestDialog());
        idle(3000);
        take();
        mgr.showPlacement("Interstitial");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle(AppLovinInterstitialAdDialog.INTERSTITIAL_MS);
        assertFalse(dialog.isShowing());
        // shows() removes the refill requests the waterfall makes meanwhile, leaving only the
        // presentation sequence.
        assertEquals(List.of("PlacementRequest Interstitial", "PlacementWillImpression Interstitial applovin_high",
                "PlacementImpression Interstitial applovin_high", "PlacementClick Interstitial applovin_high",
                "InterstitialDismissed Interstitial applovin_high"), shows());
        assertNull(mgr.getPlacement("Interstitial").getCurrentAdapter());
    }

    @Test
    public void rewardedVideoCompletesAndDisappearsAndAnIronSourceLoadedAdPlays() {
        launch();
        idle(3000);
        take();
        // The platform filter chooses which cached video plays.
        mgr.showPlacementByPlatforms("RewardedVideo", DGAdPlatform.AppLovin.getValue());
        assertTrue(saw("PlacementImpression RewardedVideo applovin_rv_high"));
        idle(AppLovinIncentivizedInterstitial.VIDEO_MS);
        assertTrue(saw("RewardedVideoPlayCompleted RewardedVideo applovin_rv_high"));
        assertTrue(saw("RewardedVideoDidDisappear RewardedVideo applovin_rv_high"));

        // IronSource loads its videos by itself; the game's plugin hands each load to the manager,
        // which caches an adapter for the placement owning the instance id. IronSource plays it.
        IronSource.setISDemandOnlyRewardedVideoListener((ISDemandOnlyRewardedVideoListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ISDemandOnlyRewardedVideoListener.class}, (proxy, method, args) ->
                        method.getName().equals("onRewardedVideoAdLoadSuccess") && mgr.onAdDidLoadEvent(new DGAdEvent(
                                DGAdType.RewardedVideo, DGAdPlatform.IronSource2, Map.of("instance_id", args[0])))));
        // This load calls the proxy above, which hands the instance id to onAdDidLoadEvent. The
        // count is read before idling so the later comparison measures only that load.
        IronSource.loadISDemandOnlyRewardedVideo(activity, "is_rv_1");
        int count = mgr.cacheCount(DGAdType.RewardedVideo);
        idle(0);
        assertTrue(saw("PlacementFilled RewardedVideo ironsource2_rv"));
        assertEquals(count + 1, mgr.cacheCount(DGAdType.RewardedVideo));
        // This same event is reused below, first to show it is not cached twice, and after the
        // show to cache an adapter that IronSource itself never loaded.
        DGAdEvent event = new DGAdEvent(DGAdType.RewardedVideo, DGAdPlatform.IronSource2, Map.of("instance_id", "is_rv_1"));
        assertFalse("already cached", mgr.onAdDidLoadEvent(event));
        assertFalse("no placement owns it", mgr.onAdDidLoadEvent(new DGAdEvent(DGAdType.RewardedVideo,
                DGAdPlatform.IronSource2, Map.of("instance_id", "is_other"))));
        take();
        mgr.showPlacementByPlatforms("RewardedVideo", DGAdPlatform.IronSource2.getValue());
        // IronSource plays for VIDEO_MS, and the expected sequence mirrors the AppLovin one,
        // ending with completion and disappearance.
        idle(IronSource.VIDEO_MS);
        assertEquals(List.of("PlacementRequest RewardedVideo", "PlacementWillImpression RewardedVideo ironsource2_rv",
                "PlacementImpression RewardedVideo ironsource2_rv", "RewardedVideoPlayCompleted RewardedVideo ironsource2_rv",
                "RewardedVideoDidDisappear RewardedVideo ironsource2_rv"), shows());

        // An event for an instance IronSource did not load: IronSource refuses the show.
        assertTrue(mgr.onAdDidLoadEvent(event));
        take();
        mgr.showPlacementByPlatforms("RewardedVideo", DGAdPlatform.IronSource2.getValue());
        idle(0);
        // The show fails at once: no impression is reported, only the failure.
        assertEquals(List.of("PlacementRequest RewardedVideo", "PlacementWillImpression RewardedVideo ironsource2_rv",
                "RewardedVideoDidFailToPlay RewardedVideo ironsource2_rv"), shows());
        assertNull(mgr.getPlacement("RewardedVideo").getCurrentAdapter());
        // IronSource's one listener is the adapter's now: it hands IronSource's next load over.
        IronSource.loadISDemandOnlyRewardedVideo(activity, "is_rv_1");
        idle(0);
        assertTrue(saw("PlacementFilled RewardedVideo ironsource2_rv"));
    }

    private static RelativeLayout.LayoutParams params(View view) {
        // Banners sit inside a wrapper view, so the RelativeLayout rules and margins that place
        // them are on the wrapper's layout params.
        return (RelativeLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
    }

    @Test
    public void bannersShowAtTheirPlaceRefreshAndHide() {
        // Called before launch, the request is kept, and the banner appears once launch fills it.
        mgr.showBanner("Banner", true, false, DGAdAnchor.Left);
        launch();
        idle(1000);
        assertTrue(saw("PlacementImpression Banner applovin_banner"));
        View view = bannerView("Banner");
        assertTrue(view.isShown());
        // true with Left puts the banner top-left; the later call with false and Right moves it
        // bottom-right.
        assertEquals(RelativeLayout.TRUE, params(view).getRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(RelativeLayout.TRUE, params(view).getRule(RelativeLayout.ALIGN_PARENT_LEFT));
        view.performClick();
        assertTrue(saw("PlacementClick Banner applovin_banner"));
        mgr.showBanner("Banner", false, false, DGAdAnchor.Right);
        assertEquals(RelativeLayout.TRUE, params(view).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(RelativeLayout.TRUE, params(view).getRule(RelativeLayout.ALIGN_PARENT_RIGHT));

        // While paused, 40 s pass without a refresh; after resume, 30 s are enough, and the
        // refresh puts up a new view.
        mgr.pauseRefreshTimer("Banner");
        idle(40000);
        assertFalse(saw("BannerDidRefresh Banner applovin_banner"));
        mgr.resumeRefreshTimer("Banner");
        idle(30000);
        assertTrue(saw("BannerDidRefresh Banner applovin_banner"));
        assertNotSame(view, bannerView("Banner"));
        mgr.hidePlacement("Banner");
        assertFalse(bannerView("Banner").isShown());

        // A Bbanner is placed by a rect: its top of 20 becomes the top margin, and 310 - 10 = 300
        // becomes the width.
        mgr.showBbanner("Bbanner", new Rect(10, 20, 310, 120), false);
        idle(2000);
        View bview = bannerView("Bbanner");
        assertTrue(bview.isShown());
        assertEquals(20, params(bview).topMargin);
        assertEquals(300, params(bview).width);
        // false only hides the view, while true also drops the placement's current adapter.
        mgr.hideBbanner("Bbanner", false);
        assertFalse(bview.isShown());
        mgr.hideBbanner("Bbanner", true);
        assertNull(mgr.getPlacement("Bbanner").getCurrentAdapter());
        // Resuming with a token stores it and shows a banner that was still cached.
        mgr.resumeBbanner("Bbanner", "level2");
        assertEquals("level2", mgr.getToken("Bbanner"));
        assertTrue("the cached banner comes on", bannerView("Bbanner").isShown());
    }

    private View bannerView(String placement) {
        return ((DGAdBannerAdapter) mgr.getPlacement(placement).getCurrentAdapter()).getAdView();
    }

    @Test
    public void nativeAdsShowInTheContentLayoutAndReportImpressionAndClick() {
        launch();
        idle(3000);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(400, 300);
        // Layout params given before the show are applied to the placement's content layout as the
        // same object.
        mgr.setNativeLayoutParams("Native", layout);
        mgr.showPlacement("Native");
        idle(0);
        RelativeLayout content = ((DGAdNativePlacement) mgr.getPlacement("Native")).getContentLayout();
        assertSame(layout, content.getLayoutParams());
        View adView = content.getChildAt(0);
        // Which native ad shows depends on the fill, so the expected events are built from the
        // current adapter's platform id.
        String platformId = mgr.getPlacement("Native").getCurrentAdapter().getPlatformId();
        assertTrue(saw("PlacementImpression Native " + platformId));
        adView.findViewById(R.id.native_cta).performClick();
        assertTrue(saw("PlacementClick Native " + platformId));

        DGAdNativeAdapter adapter = mgr.getNativeAd("Native");
        assertNotNull(adapter.getNativeAd());
        // Destroying through the placement invalidates the adapter that getNativeAd handed out.
        DGAdNativePlacement.destroyNativeAd(adapter);
        assertTrue(adapter.isInvalidated());
    }

    @Test
    public void aBidLosesToAPricierHighAdThenWinsOverAMiddleOneAndLoadsFromItsPayload() throws Exception {
        mgr.setAutoLaunch(false);
        launch();
        // Raising facebook_high to 3.0 before launch puts it above the 2.5 bid, so the first
        // auction is lost and logged as a loss under the FacebookBidder tag.
        DGAdConfig.getInstance().getPlatforms("Native").getJSONObject("facebook_high").put("price", 3.0);
        mgr.launch();
        idle(4000);
        assertTrue(saw("PlacementFilled Native facebook_middle"));
        assertFalse("the bid at 2.5 is below the High ad at 3.0", saw("PlacementSDKRequest Native facebook_bid"));
        assertTrue(ShadowLog.getLogsForTag("FacebookBidder").get(0).msg.startsWith("loss"));
        DGAdNativeAdapter high = mgr.getNativeAd("Native");
        assertEquals("facebook_high", high.getPlatformId());
        // Destroying the High ad leaves the Middle one as best; within 12 s a new bid, graded
        // High, beats it and loads.
        DGAdNativePlacement.destroyNativeAd(high);
        idle(12000);
        assertTrue("the next bid's High grade beats the Middle ad", saw("PlacementFilled Native facebook_bid"));
        DGAdNativeAdapter adapter = mgr.getNativeAd("Native");
        assertEquals("facebook_bid", adapter.getPlatformId());
        // The bid's payload travels into the adapter's info and is rendered in the native text
        // view, which shows the ad was loaded from it.
        String payload = adapter.getBidAdapter().getBid().getPayload();
        assertEquals(payload, adapter.getInfo().get("bid_payload"));
        View view = adapter.getNativeAd().createAdView(activity, null);
        adapter.getNativeAd().renderAdView(view);
        assertTrue(((TextView) view.findViewById(R.id.native_text)).getText().toString().contains(payload));
    }

    @Test
    public void settingsMadeBeforeLaunchApplyAtLaunch() throws Exception {
        // All four settings are made before launch and are expected to take effect when launch
        // builds the placements.
        mgr.setToken("Banner", "t1");
        mgr.enablePlacement("Native", false);
        mgr.overridePlacementSaturation("Interstitial", 3);
        mgr.setNoAdDefault();
        launch();
        assertEquals("t1", mgr.getToken("Banner"));
        mgr.setToken("Banner", "t2");
        assertEquals("t2", mgr.getToken("Banner"));
        assertEquals(3, saturation("Interstitial"));
        // After launch, the saturation override reaches the running cache group directly.
        mgr.overridePlacementSaturation("Interstitial", 5);
        assertEquals(5, saturation("Interstitial"));
        idle(3000);
        // Neither Native, which was disabled, nor Banner sends an SDK request, and Banner has no
        // cache manager at all.
        assertFalse(events.toString().contains("SDKRequest Native"));
        assertFalse(events.toString().contains("SDKRequest Banner"));
        assertNull(mgr.getPlacement("Banner").getCacheMgr());
        assertNotNull(mgr.getPlacement("Interstitial").getCacheMgr());
        assertNotNull(mgr.getPlacement("RewardedVideo").getCacheMgr());

        // A placement whose data lists no countries has no cache to start.
        DGAdConfig.getInstance().getPlacementData("Banner").remove("countries");
        DGAdPlacement noCountries = new DGAdBannerPlacement("Banner");
        noCountries.enableCache(true);
        assertNull(noCountries.getCacheMgr());
    }

    @SuppressWarnings("unchecked")
    private long saturation(String placement) throws Exception {
        // mGroups is private, so it is read through reflection; the first group's saturation is
        // the value overridden above.
        Field groups = DGAdCacheMgr.class.getDeclaredField("mGroups");
        groups.setAccessible(true);
        return ((List<DGAdCacheGroup>) groups.get(mgr.getPlacement(placement).getCacheMgr())).get(0).getStrategy().getSaturation();
    }

    /** The player closes whichever ad is on screen. */
    private static void closeAd() {
        // A back press closes a dialog ad, and idle(0) then runs the callbacks posted on close.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        }
        idle(0);
    }

    @Test
    public void subsStartAfterAFacebookImpressionAndArePresentedWithinTheirLimit() {
        launch();
        // Five seconds let the waterfalls fill; the plain show that follows presents an AppLovin
        // ad.
        idle(5000);
        DGAdPlacement interstitial = mgr.getPlacement("Interstitial");
        mgr.showPlacement("Interstitial");
        idle(AppLovinInterstitialAdDialog.INTERSTITIAL_MS);
        assertNull("an AppLovin impression starts no subs", interstitial.getCacheMgrSubs());
        take();
        // Forcing Facebook here provides the Facebook impression that starts the subs.
        mgr.showPlacementByPlatforms("Interstitial", DGAdPlatform.Facebook.getValue());
        closeAd();
        // No High ad is cached now, so the Interstitial subs load at once.
        assertTrue(saw("PlacementSDKRequest Interstitial applovin_subs"));
        assertEquals(List.of("PlacementRequest Interstitial", "PlacementWillImpression Interstitial facebook_inter",
                "PlacementImpression Interstitial facebook_inter", "InterstitialDismissed Interstitial facebook_inter"), shows());
        mgr.showPlacement("RewardedVideo");
        idle(AppLovinIncentivizedInterstitial.VIDEO_MS);
        assertTrue("other full-screen placements too", saw("PlacementSDKRequest RewardedVideo applovin_rv_subs"));

        // Later shows present subs ads when they rank first, up to subs_max_presents (3) in the window.
        int subs = 0;
        // Forty show-and-close rounds run. A subs ad is presented only when it ranks first, and
        // exactly three get through within the window.
        for (int i = 0; i < 40; i++) {
            take();
            mgr.showPlacement("Interstitial");
            idle(AppLovinInterstitialAdDialog.INTERSTITIAL_MS);
            closeAd();
            subs += shows().contains("PlacementImpression Interstitial applovin_subs") ? 1 : 0;
        }
        assertEquals(3, subs);
        // The cap is what stops them, not the supply: a subs ad is still cached under its id.
        assertTrue("a subs ad waits", DGAdCacheDataBase.getInstance().hasCache(DGAdType.Interstitial, "al_inter_subs"));
        assertFalse(mgr.shouldPresentSubs("Interstitial"));
        // The window (subs_limit_secs 3600) is timed on the wall clock: move its start back.
        for (long ago : new long[]{3599, 3601}) {
            // The window start is kept in shared preferences as epoch ms; 3599 s ago keeps the
            // window open, and 3601 s ago ends it.
            DGAdUtils.getSharedPreferences().edit()
                    .putLong("Interstitial_tp_queue_time", System.currentTimeMillis() - ago * 1000).apply();
            assertEquals("window over", ago > 3600, mgr.shouldPresentSubs("Interstitial"));
        }
        // Turned off and on again, the placement starts its subs again on the next Facebook impression.
        mgr.enablePlacement("Interstitial", false);
        // Disabling drops the subs cache manager; re-enabling and one more Facebook impression
        // build it again.
        assertNull(interstitial.getCacheMgrSubs());
        mgr.enablePlacement("Interstitial", true);
        idle(5000);
        mgr.showPlacementByPlatforms("Interstitial", DGAdPlatform.Facebook.getValue());
        closeAd();
        assertNotNull(interstitial.getCacheMgrSubs());
    }

    /** Sends each Interstitial cache away and tells whether the placement asks again. */
    private boolean refills() {
        // Invalidating every cached Interstitial empties the placement, so any SDK request in the
        // next 35 s must come from a refill.
        for (DGAdAdapter adapter : DGAdCacheDataBase.getInstance().getCaches(DGAdType.Interstitial)) {
            DGAdCacheDataBase.getInstance().invalidate(adapter);
        }
        take();
        idle(35000);
        return events.toString().contains("SDKRequest Interstitial");
    }

    @Test
    public void backgroundAndNetworkLossPauseAndResumeResumes() {
        launch();
        mgr.showBanner("Banner", false, false);
        idle(3000);
        mgr.onPause(activity);
        // The first check covers 0 to 35 s after the pause. After 25 s more, the second check
        // starts at 60 s and sees no loading.
        assertTrue("placements keep loading for a minute", refills());
        assertFalse("the banner does not refresh", saw("BannerDidRefresh Banner applovin_banner"));
        idle(25000);
        assertFalse(refills());
        // Resuming restarts both the loading and the banner refresh timer.
        mgr.onResume(activity);
        assertTrue(refills());
        assertTrue(saw("BannerDidRefresh Banner applovin_banner"));

        Context app = activity.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The shadow reports a disconnected WiFi network, and the broadcast announces the change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(refills());
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(refills());

        assertFalse(mgr.onBackPressed(activity));
        // Destroying clears the caches and stops all loading; tearDown then destroys the manager
        // once more.
        mgr.onDestroy(activity);
        assertFalse(mgr.hasCached("Interstitial"));
        assertFalse(refills());
    }
}
