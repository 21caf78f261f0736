/*
 * Robolectric tests for UnityFirebase's three paths: the push-token upload to a stats URL read
 * from manifest meta-data, analytics events that are logged only once the main looper runs, and
 * dynamic links kept as one JSON object in shared preferences. Each test starts from setUp, which
 * hands the activity to Utils and runs initFirebase. Work that UnityFirebase posts to the main
 * thread happens only when a test idles the main looper, so every check that depends on it comes
 * after an idle() call.
 */
package com.dralerix.melteno.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnityFirebaseTest {
    /**
     * Serves as both the shared-preferences file name and the key in that file whose value is the
     * links JSON object.
     */
    private static final String kLinks = "UnityFirebase_dynamicLinks";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setActivity(activity);
        UnityFirebase.getInstance().initFirebase(activity);
        // Runs the work initFirebase posted to the main thread, so each test begins after it has
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushTokenIsUploadedToTheStatsServer() throws Exception {
        BlockingQueue<String> got = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port, which the URL below reads back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 sends a 200 with no body; the URI is queued after the exchange closes so
            // the test thread can poll it.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            got.add(exchange.getRequestURI().toString());
        });
        server.start();
        try {
            // Puts the stats URL into this package's meta-data at run time; initFirebase runs
            // again afterwards, and the upload is expected to reach this server.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                    .applicationInfo.metaData.putString("com.melteno.sta.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/sta");
            UnityFirebase.getInstance().initFirebase(activity);
            shadowOf(Looper.getMainLooper()).idle();
            // Waits up to five seconds, since the request arrives on the server's own thread
            // rather than through the main looper.
            String first = got.poll(5, TimeUnit.SECONDS);
            // Expects one query parameter, push_token, holding exactly 32 lowercase hex digits;
            // the URI doubles as the failure message.
            assertTrue(first, first.matches("/sta\\?push_token=[0-9a-f]{32}"));
            // The token belongs to the install: a second start sends the same one.
            UnityFirebase.getInstance().initFirebase(activity);
            shadowOf(Looper.getMainLooper()).idle();
            // The whole URI, token included, must equal the first one.
            assertEquals(first, got.poll(5, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void analyticsEventIsLoggedWithItsParametersOnTheGameHandler() {
        UnityFirebase.analyticsLogEvent("level_up", "{\"level\":3,\"mode\":\"hard\"}");
        UnityFirebase.analyticsLogEvent("start", "{}");
        UnityFirebase.analyticsLogEvent("broken", "{\"a\":\"1\",");
        // Nothing is logged before the looper runs, so analyticsLogEvent only posts its work to
        // the main-thread handler.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Parameters follow the event name as key=value pairs joined by spaces, in the JSON's
        // order: level=3, then mode=hard.
        assertEquals("level_up level=3 mode=hard", logs.get(0).msg);
        // An empty object leaves just the event name.
        assertEquals("start", logs.get(1).msg);
        // Malformed JSON does not drop the event: it is logged by name alone, and the three
        // entries keep call order.
        assertEquals("broken", logs.get(2).msg);
    }

    @Test
    public void dynamicLinksAreReadAndRemoved() {
        // With no stored links the result is an empty JSON object, not null.
        assertEquals("{}", UnityFirebase.getDynamicLinks());
        activity.getSharedPreferences(kLinks, Context.MODE_PRIVATE).edit()
                .putString(kLinks, "{\"g1\":\"a\",\"g2\":\"b\"}").putString("other", "x").commit();
        // Removing an id that is not in the map leaves the file as it was, so the unrelated key
        // survives.
        UnityFirebase.removeDynamicLink("none");
        assertNotNull(activity.getSharedPreferences(kLinks, Context.MODE_PRIVATE).getString("other", null));
        UnityFirebase.removeDynamicLink("g1");
        assertEquals("{\"g2\":\"b\"}", UnityFirebase.getDynamicLinks());
        // Removing a present id rewrites the whole file: only the links key remains, and the
        // unrelated other entry is gone.
        assertEquals(1, activity.getSharedPreferences(kLinks, Context.MODE_PRIVATE).getAll().size());

        activity.getSharedPreferences(kLinks, Context.MODE_PRIVATE).edit().putString(kLinks, "not json").commit();
        // A stored value that is not JSON reads back as an empty object instead of throwing.
        assertEquals("{}", UnityFirebase.getDynamicLinks());
    }
}
