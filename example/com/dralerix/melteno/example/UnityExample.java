/*
 * Drives the Unity bridge classes inside a Robolectric-hosted JVM, with a plain Activity as the
 * player. main runs the two tests through JUnit and exits with the failure count. play calls the
 * Adjust, Firebase, share and utility bridges against a local HTTP server and prints each result.
 * ads takes the mediation manager through its lifecycle and prints every listener event. Work that
 * is posted to the main looper runs only when a test idles that looper. So each call that posts is
 * followed by runLooper or by idleFor on the looper's clock, before its outcome is printed.
 */
package com.dralerix.melteno.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.dralerix.melteno.template.UnityFirebase;
import com.dralerix.melteno.template.UnityShare;
import com.dralerix.melteno.template.Utils;
import com.google.firebase.FirebaseApp;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdEvent;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdBannerAdapter;
import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.placement.DGAdNativePlacement;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;
import com.melteno.common.model.config.ToolKitConfig;
import com.melteno.common.model.event.DoubleTypeAdapterFactory;
import com.sun.net.httpserver.HttpServer;
import com.zenbevio.melteno.UnityAdjust;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Unity's part, and no more: Robolectric is the Android host, a plain Activity is the Unity
 * player, and each bridge job is called once the way a game's scripts call it.
 * Run: mvn -B test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {
    /**
     * Runs both tests in this JVM rather than through a build plugin, so their printed output
     * appears in order on the console.
     */
    public static void main(String[] args) {
        int failures = 0;
        // Prints every failure's full stack trace and counts it; one failing test gives a count of
        // 1.
        for (Failure failure : JUnitCore.runClasses(UnityExample.class).getFailures()) {
            System.out.println(failure.getTrace());
            failures++;
        }
        // The exit code is the failure count, 0 when every test passed, so a shell or exec plugin
        // sees non-zero on any failure; exiting also ends any non-daemon worker threads left
        // running by the bridges.
        System.exit(failures);
    }

    /**
     * Prints one "job -> result" line; print("a", 3) prints "a -> 3".
     */
    static void print(String job, Object result) {
        System.out.println(job + " -> " + result);
    }

    /** Runs what the bridge posted to the main looper, as the player's UI thread would. */
    static void runLooper() {
        // Advances the paused main looper's clock by 100 ms and runs every task due by then; tasks
        // posted with a longer delay stay queued for a later idle.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void play() throws Exception {
        // A local server stands in for the tracking and stats hosts.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with status 200 and no body (length -1), after printing the request
        // URI, so each GET the bridges send shows up in the output.
        server.createContext("/", exchange -> {
            print("server got GET", exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();

        Application app = RuntimeEnvironment.getApplication();
        // Grants network permissions so that permission checks in the bridges and SDKs pass on
        // this host.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The stats server setting points at this machine.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.melteno.sta.url", local + "/sta");
        // setup() takes the Activity through create, start and resume, so the bridges get a
        // resumed activity as in a running game.
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();

        // Adjust's Unity plugin starts Adjust this way; offline, as this host has no network.
        AdjustConfig config = new AdjustConfig(player, "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX);
        // Offline mode is switched on before onCreate, so the SDK starts offline; onResume then
        // follows as the player's own resume would.
        Adjust.setOfflineMode(true);
        Adjust.onCreate(config);
        Adjust.onResume();

        // Set first: MeltenoSta and DDJni read meta-data through Utils.getContext(), so the
        // activity must be in place before the bridges below start.
        Utils.setActivity(player);
        UnityAdjust.onCreate(player);
        UnityFirebase.getInstance().initFirebase(player);
        // Runs what the three initialisations posted to the main looper, before any tracking call
        // depends on it.
        runLooper();

        // Set and then read back, so the printed value shows the setter and getter agree.
        Utils.setPlayAdId("38400000-8cf0-11bd-b23e-10b96e40000d");
        print("Utils.getPlayAdId", Utils.getPlayAdId());
        print("Utils.isAppInstalled(self)", Utils.isAppInstalled(player.getPackageName()));
        print("Utils.getPlatformString", Utils.getPlatformString());
        print("Utils.isAmazonPlatform", Utils.isAmazonPlatform());
        print("Utils.getString(@string/app_name)", Utils.getString("@string/app_name"));
        print("Utils.isAssetsExist(dgs3_devices.json)", Utils.isAssetsExist("dgs3_devices.json"));
        File copy = new File(player.getFilesDir(), "copy/devices.json");
        // The target lies in a "copy" subdirectory that this code has not created, so the printed
        // result shows how the copy handles a missing parent directory.
        print("Utils.copyAssetsFile", Utils.copyAssetsFile("dgs3_devices.json", copy.getPath()));

        UnityAdjust.adjustTrackEvent("evt001");
        UnityAdjust.adjustTrackEventRevenue("rev001", 1.99, "USD");
        UnityAdjust.adjustTrackEventCallback("cbk001", "{\"level\":\"3\"}");
        // The template's host is the local server, and its braced placeholders are left for the
        // bridge to fill from the four values that follow.
        UnityAdjust.adjustTrackUrl(local + "/{tracker}?campaign={campaign_macro}&gps_adid={gaid}&android_id={andid}",
                "trk1", "spring", "g1", "c1");
        // Lets the posted tracking work run before attribution is read.
        runLooper();
        print("UnityAdjust.isOrganic", UnityAdjust.isOrganic());
        print("UnityAdjust.adjustGetAttribution", UnityAdjust.adjustGetAttribution());

        UnityFirebase.analyticsLogEvent("level_up", "{\"level\":3}");
        // Seeds the preferences file with a two-entry JSON map under the same file and key name;
        // commit() writes synchronously, so the map is stored before removeDynamicLink reads it.
        app.getSharedPreferences("UnityFirebase_dynamicLinks", 0).edit()
                .putString("UnityFirebase_dynamicLinks", "{\"g1\":\"https://example.com/a\",\"g2\":\"https://example.com/b\"}").commit();
        // Removes the "g1" entry; the getDynamicLinks line below prints whatever the bridge left
        // of the seeded map.
        UnityFirebase.removeDynamicLink("g1");
        runLooper();
        print("UnityFirebase.getDynamicLinks", UnityFirebase.getDynamicLinks());

        // An 8x8 PNG written to the app's files directory gives the share calls a real image path.
        File image = new File(player.getFilesDir(), "shot.png");
        // try-with-resources closes the stream before the share calls read the file.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before sharing, so the result delivered through the receiver broadcast below is
        // printed.
        UnityShare.sUnityShareCallback = success -> print("UnityShare callback", success);
        UnityShare.shareViaOS("Beat my score", "https://example.com/game", image.getPath());
        runLooper();
        // The shadow records each activity started from the player; the chooser carries the actual
        // share intent in EXTRA_INTENT, which is printed.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        print("UnityShare.shareViaOS chooser", chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        // The chooser tells the receiver registered in the manifest once a target is picked.
        player.sendBroadcast(new Intent(player, UnityShare.class));
        // Shares the same image file again, this time into the device gallery.
        UnityShare.shareViaAlbum(image.getPath());
        runLooper();
        // Counts the inserts recorded by the shadow content resolver, showing whether the album
        // share wrote a media store row.
        print("UnityShare.shareViaAlbum media store rows", shadowOf(app.getContentResolver()).getInsertStatements().size());
        print("UnityShare.getAppLable", UnityShare.getAppLable(player));

        // Prints a config built with no arguments, showing its defaults.
        print("ToolKitConfig()", new ToolKitConfig());
        // The JSON value is a quoted string with spaces around it, parsed into Point's double
        // field through the registered factory.
        print("DoubleTypeAdapterFactory", new com.google.gson.GsonBuilder().registerTypeAdapterFactory(new DoubleTypeAdapterFactory())
                .create().fromJson("{\"x\":\" 2.5 \"}", Point.class).x);

        // Adjust, MeltenoSta and Firebase hand their work to other threads: give them a moment.
        Thread.sleep(1000);
        // After the sleep, runs whatever those threads posted back to the main looper.
        runLooper();
        // Reads the default FirebaseApp set up by initFirebase and prints the package of its
        // context.
        print("FirebaseApp context", FirebaseApp.getInstance().getApplicationContext().getPackageName());
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** The ad mediation as a game uses it: every event the manager reports is printed. */
    @Test
    public void ads() {
        // A new activity for this test, so nothing carries over from play's player.
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        DGAdMediationManager ads = DGAdMediationManager.getInstance();
        // One dynamic proxy implements every listener method, so new events print without further
        // code.
        ads.setListener((DGAdMediationManager.DGAdMediationManagerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DGAdMediationManager.DGAdMediationManagerListener.class},
                (proxy, method, args) -> {
                    // args is null for methods without parameters; otherwise the first argument is
                    // cast to DGAdPlacement, so every reported method must take a placement first;
                    // a second argument is appended when present.
                    print("  event " + method.getName(), args == null ? "" : ((DGAdPlacement) args[0]).getPlacement()
                            + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                }));
        print("DGAdMediationManager.getVersion", DGAdMediationManager.getVersion());
        ads.showBanner("Banner", false, false, DGAdAnchor.Center);  // before launch: shown at launch
        // Created after the listener is set, so launch events are printed too.
        ads.onCreate(player, player.getPackageName());
        print("needConsent", DGAdMediationManager.needConsent());
        ads.onStart(player);
        ads.onResume(player);
        System.out.println("-- launch and first fills (12 s on the main looper's clock)");
        // Idling on the looper's clock runs 12 s of delayed tasks at once, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.SECONDS);
        print("hasCached Interstitial", ads.hasCached("Interstitial"));
        print("hasCached RewardedVideo", ads.hasCached("RewardedVideo"));
        System.out.println("-- interstitial");
        ads.showPlacement("Interstitial");
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        System.out.println("-- Facebook interstitial, which the player closes; it starts the subs");
        ads.showPlacementByPlatforms("Interstitial", DGAdPlatform.Facebook.getValue());
        // Closes the most recently shown dialog as the back key would.
        ShadowDialog.getLatestDialog().onBackPressed();
        runLooper();
        System.out.println("-- interstitials until a subs ad is the best cached");
        // At most ten shows; the adapter is read right after showPlacement and before the 6 s
        // idle, so its subs flag belongs to the ad just shown.
        for (int i = 0; i < 10; i++) {
            ads.showPlacement("Interstitial");
            DGAdAdapter shown = ads.getPlacement("Interstitial").getCurrentAdapter();
            shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
            if (shown != null && shown.getIsSubs()) {
                break;
            }
        }
        System.out.println("-- rewarded video");
        ads.showPlacement("RewardedVideo");
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.SECONDS);
        System.out.println("-- IronSource2 video: IronSource loads it, the game's IronSource plugin hands the load over");
        // Set before the load, so the success callback can pass the loaded instance id to the
        // manager as a RewardedVideo load event for that platform.
        IronSource.setISDemandOnlyRewardedVideoListener((ISDemandOnlyRewardedVideoListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ISDemandOnlyRewardedVideoListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRewardedVideoAdLoadSuccess")) {
                        // Map.of rejects nulls, so this relies on the callback's first argument,
                        // the instance id such as "is_rv_1", being non-null.
                        print("  IronSource loaded " + args[0] + ", handed over", ads.onAdDidLoadEvent(new DGAdEvent(
                                DGAdType.RewardedVideo, DGAdPlatform.IronSource2, Map.of("instance_id", args[0]))));
                    }
                    return null;
                }));
        // Loads instance "is_rv_1"; runLooper then delivers the success callback.
        IronSource.loadISDemandOnlyRewardedVideo(player, "is_rv_1");
        runLooper();
        // Shows only from that platform, using the ad that was just handed over.
        ads.showPlacementByPlatforms("RewardedVideo", DGAdPlatform.IronSource2.getValue());
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.SECONDS);
        System.out.println("-- Bbanner and a click on the banner");
        // Places the ad in a 600x100 area at the screen's top-left corner.
        ads.showBbanner("Bbanner", new Rect(0, 0, 600, 100), false);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        ((DGAdBannerAdapter) ads.getPlacement("Banner").getCurrentAdapter()).getAdView().performClick();
        ads.hideBbanner("Bbanner", true);
        System.out.println("-- native");
        ads.showPlacement("Native");
        runLooper();
        // getNativeAd may return null; the print handles that, and destroyNativeAd is called
        // either way.
        DGAdNativeAdapter nativeAd = ads.getNativeAd("Native");
        print("getNativeAd", nativeAd == null ? null : nativeAd.getPlatformId());
        DGAdNativePlacement.destroyNativeAd(nativeAd);
        // Pause before destroy, the order the player's own lifecycle follows.
        ads.onPause(player);
        ads.onDestroy(player);
    }

    /**
     * Target type for the Gson parse above; its one double field receives "x".
     */
    static class Point {
        double x;
    }
}
