/*
 * Robolectric tests of UnityAdjust, the layer between a Unity game and the Adjust SDK. The event
 * tests start Adjust offline, then read back the package queue that Adjust writes to the app's
 * files directory. The track-URL tests fill a template's placeholders, and one of them fetches the
 * result from a local HTTP server. Utils' static activity and ad id are set before each test, and
 * Adjust is torn down after it.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustTestOptions;
import com.dralerix.melteno.template.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnityAdjustTest {
    private Activity activity;

    /**
     * Each test sees Utils holding this activity and the ad id gaid-1, which the filled track URLs
     * show as gps_adid.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Utils.setActivity(activity);
        Utils.setPlayAdId("gaid-1");
    }

    /**
     * The teardown option makes Adjust drop the instance that startAdjust created, so the next
     * test starts it anew.
     */
    @After
    public void tearDown() {
        AdjustTestOptions options = new AdjustTestOptions();
        options.teardown = true;
        options.context = activity;
        Adjust.setTestOptions(options);
    }

    /** Starts Adjust as its Unity plugin does, offline, so its packages stay in its queue. */
    private void startAdjust() {
        Adjust.setOfflineMode(true);
        Adjust.onCreate(new AdjustConfig(activity, "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX));
        Adjust.onResume();
    }

    /** Adjust's package queue as it writes it, once it holds count event packages. */
    @SuppressWarnings("unchecked")
    private List<ActivityPackage> events(int count) throws Exception {
        File queue = new File(activity.getFilesDir(), "AdjustIoPackageQueue");
        List<ActivityPackage> events = new ArrayList<>();
        // Polls up to 100 rounds of 50 ms, about five seconds, idling the main looper each round
        // so Adjust's posted work runs; if time runs out, a shorter list comes back and the
        // callers' assertions fail.
        for (int i = 0; i < 100 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // The file holds the whole queue, so each round rebuilds the list rather than
            // appending to it.
            events.clear();
            if (queue.length() > 0) {
                // A file caught mid-write ends early; the EOFException is swallowed and the next
                // round reads the file again.
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(queue))) {
                    for (ActivityPackage p : (List<ActivityPackage>) in.readObject()) {
                        // Session and other non-event packages carry no event_token and are
                        // skipped.
                        if (p.getParameters().containsKey("event_token")) {
                            events.add(p);
                        }
                    }
                } catch (java.io.EOFException partlyWritten) {
                }
            }
        }
        return events;
    }

    @Test
    public void installEventIsTrackedOncePerAppData() throws Exception {
        startAdjust();
        // Two onCreate calls still queue the install event token inst01 only once, ahead of the
        // marker event.
        UnityAdjust.onCreate(activity);
        UnityAdjust.onCreate(activity);
        UnityAdjust.adjustTrackEvent("marker");
        List<ActivityPackage> events = events(2);
        assertEquals(2, events.size());
        assertEquals("inst01", events.get(0).getParameters().get("event_token"));
        assertEquals("marker", events.get(1).getParameters().get("event_token"));
    }

    @Test
    public void eventsReachAdjustWithRevenueAndCallbackParameters() throws Exception {
        startAdjust();
        UnityAdjust.adjustTrackEvent("evt001");
        // Adjust writes revenue with five decimals, so 1.5 comes back as 1.50000.
        UnityAdjust.adjustTrackEventRevenue("rev001", 1.5, "EUR");
        // The JSON object's pairs become callback parameters, which Adjust stores as one JSON
        // string; the empty object adds none, so the fourth event has no callback_params.
        UnityAdjust.adjustTrackEventCallback("cbk001", "{\"level\":\"3\",\"mode\":\"hard\"}");
        UnityAdjust.adjustTrackEventCallback("cbk002", "{}");
        List<ActivityPackage> events = events(4);
        assertEquals("evt001", events.get(0).getParameters().get("event_token"));
        assertEquals("1.50000", events.get(1).getParameters().get("revenue"));
        assertEquals("EUR", events.get(1).getParameters().get("currency"));
        JSONObject callback = new JSONObject(events.get(2).getParameters().get("callback_params"));
        assertEquals("3", callback.getString("level"));
        assertEquals("hard", callback.getString("mode"));
        assertNull(events.get(3).getParameters().get("callback_params"));
    }

    @Test
    public void trackUrlIsFilledAndFetched() throws Exception {
        BlockingQueue<String> got = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port; the handler answers 200 with no body and
        // records the requested path and query.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            got.add(exchange.getRequestURI().toString());
        });
        server.start();
        try {
            // Placeholders fill as tracker trk, campaign_macro spring, adgroup g1, creative c1 and
            // gaid gaid-1 from setUp; idfa and andid come out as the text null.
            String url = "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/{tracker}?campaign={campaign_macro}&adgroup={adgroup}&creative={creative}&idfa={idfa}&gps_adid={gaid}&android_id={andid}";
            UnityAdjust.adjustTrackUrl(url, "trk", "spring", "g1", "c1");
            // Running the pending main-looper work lets the fetch start; the poll then waits up to
            // five seconds for the server thread.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("/trk?campaign=spring&adgroup=g1&creative=c1&idfa=null&gps_adid=gaid-1&android_id=null",
                    got.poll(5, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void translateTrackUrlNeedsAnId() throws Exception {
        // clickTrackUrl, with its adgroup, creative, idfa and idfv parts cut out, fills tracker t
        // and campaign c; the ad id alone is enough, and the missing SSAID is written as null.
        assertEquals("https://app.adjust.com/t?campaign=c&gps_adid=gaid-1&android_id=null",
                UnityAdjust.translateTrackUrl(UnityAdjust.clickTrackUrl.replace("&adgroup={adgroup}&creative={creative}&idfa={idfa}&idfv={idfv}", ""),
                        "t", "c", null, null));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "ssaid-1");
        // Clearing Utils' static ad id by reflection leaves the SSAID as the only id.
        Field playAdId = Utils.class.getDeclaredField("sPlayAdId");
        playAdId.setAccessible(true);
        playAdId.set(null, null);
        assertEquals("x?gps_adid=null&android_id=ssaid-1", UnityAdjust.translateTrackUrl("x?gps_adid={gaid}&android_id={andid}", null, null, null, null));
        // Without the ad id and the SSAID there is nothing to track with.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // The result is null, not a URL with both ids written as null.
        assertNull(UnityAdjust.translateTrackUrl("x?gps_adid={gaid}", null, null, null, null));
    }

    @Test
    public void attributionRules() {
        // A null attribution gives an empty object; null or empty fields, like trackerToken here,
        // are left out.
        assertEquals("{}", UnityAdjust.attrToJson(null));
        AdjustAttribution attr = new AdjustAttribution();
        attr.network = "Paid";
        attr.campaign = "spring";
        attr.trackerToken = "";
        assertEquals("{\"network\":\"Paid\",\"campaign\":\"spring\"}", UnityAdjust.attrToJson(attr));
        // A campaign makes the attribution non-organic; with network Paid and no campaign or
        // adgroup, it counts as organic.
        assertFalse(UnityAdjust.isOrganic(attr));
        attr.campaign = null;
        assertTrue(UnityAdjust.isOrganic(attr));
        attr.adgroup = "g";
        // The network untrusted devices counts as organic even when an adgroup is set.
        attr.network = "untrusted devices";
        assertTrue(UnityAdjust.isOrganic(attr));
        attr.network = "Paid";
        // With the package meta-data flag com.melteno.test.Non-Organic set to true, even a missing
        // attribution reads as non-organic.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.melteno.test.Non-Organic", "true");
        assertFalse(UnityAdjust.isOrganic(null));
        // Adjust has no attribution or adid before its server answers.
        assertEquals("", UnityAdjust.adjustGetAdid());
        // These getters return an empty string, and the attribution an empty object, rather than
        // null.
        assertEquals("", UnityAdjust.adjustGetAttrNetwork());
        assertEquals("{}", UnityAdjust.adjustGetAttribution());
    }
}
