/*
 * Tests the request scheduler using fake adapters and a listener that rules Send, Skip or Discard
 * per request id and logs every callback. Time is advanced on the main looper, so each tick,
 * timeout and death lands on an exact simulated millisecond. The logs then show what was sent,
 * kept or dropped.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DGAdRequestMgrTest {

    /** Rules on each request by its id and records what it hears. */
    static class Rules implements DGAdRequest.Listener {
        final Map<String, DGAdRequest.Code> codes = new HashMap<>();
        final List<String> events = new ArrayList<>();
        boolean giveUpOnTimeout = false;

        @Override
        public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
            // Ids without an entry are sent. The code is logged before it is returned, so the log
            // shows the ruling even for requests that are dropped.
            DGAdRequest.Code code = codes.getOrDefault(request.getRequestId(), DGAdRequest.Code.Send);
            events.add(code + ":" + request.getRequestId());
            return code;
        }

        @Override
        public void onRequestDiscarded(DGAdRequest request) {
            events.add("discarded:" + request.getRequestId());
        }

        @Override
        public void onRequestLoaded(DGAdRequest request) {
            events.add("loaded:" + request.getRequestId());
        }

        @Override
        public void onRequestFailed(DGAdRequest request, String error) {
            events.add("failed:" + request.getRequestId() + ":" + error);
        }

        @Override
        public void onRequestTimeout(DGAdRequest request) {
            events.add("timeout:" + request.getRequestId());
            // Invalidating the request inside the timeout callback is how the listener gives up;
            // the second test expects it removed with no dead event.
            if (giveUpOnTimeout) {
                request.invalidate();
            }
        }

        @Override
        public void onRequestDead(DGAdRequest request) {
            events.add("dead:" + request.getRequestId());
        }
    }

    private static FakeAdapter request(DGAdRequestMgr mgr, Rules rules, String id, long timeout, long death) {
        // The id serves as both the adapter's id and the request id, and hasRequest and the freeze
        // count look it up.
        FakeAdapter adapter = FakeAdapter.of("applovin_r", id, DGAdType.Interstitial, DGAdCacheGroupGrade.High, 1);
        DGAdRequest request = DGAdRequest.build(adapter, rules, timeout, death);
        request.setRequestId(id);
        mgr.addRequest(request);
        return adapter;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sendsOnePerTickAfterTheLaunchDelayAsTheListenerRules() {
        DGAdRequestMgr mgr = new DGAdRequestMgr();
        mgr.setLaunchDelay(1000);
        mgr.setScheduleInterval(500);
        Rules rules = new Rules();
        rules.codes.put("skip", DGAdRequest.Code.Skip);
        rules.codes.put("drop", DGAdRequest.Code.Discard);
        FakeAdapter skip = request(mgr, rules, "skip", 0, 0);
        FakeAdapter drop = request(mgr, rules, "drop", 0, 0);
        FakeAdapter first = request(mgr, rules, "first", 0, 0);
        FakeAdapter second = request(mgr, rules, "second", 0, 0);
        mgr.launch();
        idle(600);
        mgr.pause();
        idle(5000);
        mgr.resume();
        // 600 ms of the 1000 ms launch delay passed before the pause, and the 5000 ms paused do
        // not count. The 399 ms here reach 999 ms, still short, so the next millisecond fires the
        // first tick.
        idle(399);
        assertTrue("paused time does not count toward the launch delay", rules.events.isEmpty());
        idle(1);
        // One tick walks the queue in order. The skipped request stays, the discarded one is
        // dropped and reported, and the walk stops after the first real send, leaving second
        // queued.
        assertEquals(List.of("Skip:skip", "Discard:drop", "discarded:drop", "Send:first"), rules.events);
        assertEquals(1, first.loads);
        assertTrue(mgr.hasRequest("skip"));
        assertFalse(mgr.hasRequest("drop"));
        assertTrue("sent and not answered", mgr.hasRequest("first"));
        assertTrue(mgr.hasRequestAd(DGAdType.Interstitial, DGAdPlatform.AppLovin));
        assertFalse(mgr.hasRequestAd(DGAdType.Interstitial, DGAdPlatform.Facebook));

        rules.events.clear();
        rules.codes.remove("skip");
        // One 500 ms interval later, skip is sent now that its rule is gone, and second is still
        // waiting.
        idle(500);
        assertEquals("the skipped one goes on the next tick", List.of("Send:skip"), rules.events);
        assertEquals(0, second.loads + drop.loads);

        mgr.onAdRequestLoaded(first);
        mgr.onAdRequestFailed(skip, "NO_FILL");
        assertEquals(List.of("Send:skip", "loaded:first", "failed:skip:NO_FILL"), rules.events);
        assertFalse(mgr.hasRequest("first"));
        assertEquals("the failure counts toward the freeze", 1, DGAdAdapter.getSdkFrozenNums("skip"));

        // Cancelling by listener removes and invalidates every queued request of that listener,
        // and a further second of ticks never loads second.
        mgr.cancelAllRequestByLisener(rules);
        assertFalse(mgr.hasRequest("second"));
        assertTrue(second.isInvalidated());
        idle(1000);
        assertEquals(0, second.loads);
    }

    @Test
    public void timeoutsThenDeathEndASentRequestUnlessTheListenerGivesUpFirst() {
        DGAdRequestMgr mgr = new DGAdRequestMgr();
        // No launch delay is set here; the request below gets a 300 ms timeout and a 1000 ms
        // death.
        mgr.setScheduleInterval(100);
        Rules rules = new Rules();
        FakeAdapter slow = request(mgr, rules, "slow", 300, 1000);
        mgr.launch();
        idle(300);
        assertEquals(List.of("Send:slow", "timeout:slow"), rules.events);
        assertTrue("a timeout alone keeps it out", mgr.hasRequest("slow"));
        // Idling up to the 1000 ms mark brings the dead callback and removes the request.
        idle(700);
        assertEquals(List.of("Send:slow", "timeout:slow", "dead:slow"), rules.events);
        assertFalse(mgr.hasRequest("slow"));
        mgr.onAdRequestLoaded(slow);
        assertEquals("a late answer finds no request", 3, rules.events.size());

        rules.events.clear();
        rules.giveUpOnTimeout = true;
        // With giveUpOnTimeout set, the listener invalidates the request at its timeout. Two
        // seconds later, no dead event has come and the request is gone.
        request(mgr, rules, "given_up", 200, 1000);
        idle(2000);
        assertEquals(List.of("Send:given_up", "timeout:given_up"), rules.events);
        assertFalse(mgr.hasRequest("given_up"));
    }
}
