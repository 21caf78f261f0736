/*
 * Walks one AppLovinRouter session through its static state. initSdk creates one SDK, and loads
 * for a zone answer later on the main looper. A loaded ad stays cached until
 * interstitialAdForZoneIdentifier hands it out once, and failures are broadcast to the callers
 * still registered. The router keeps its state from step to step, so the order of calls in the
 * test matters.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;
import com.ixnotia.admediation.common.DGAdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLovinRouterTest {

    /** Records what reaches one zone's caller. */
    static class Caller implements AppLovinAdLoadListener {
        /**
         * Events are kept as ad:zone or failed:code strings so whole sequences can be compared.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void adReceived(AppLovinAd ad) {
            events.add("ad:" + ad.getZoneId());
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            events.add("failed:" + errorCode);
        }
    }

    @Test
    public void loadsCachesAndHandsOutZoneAdsAndBroadcastsFailures() {
        Application app = RuntimeEnvironment.getApplication();
        DGAdUtils.setContext(app);
        AppLovinRouter.initSdk(app);
        AppLovinSdk sdk = AppLovinRouter.getSdk();
        // A second call, even with another context, keeps the first SDK.
        AppLovinRouter.initSdk(app.getBaseContext());
        assertSame("initSdk runs once", sdk, AppLovinRouter.getSdk());

        Caller first = new Caller();
        Caller second = new Caller();
        AppLovinRouter.loadNextAdForZoneIdentifier("zone_a", app, first);
        assertTrue("the SDK answers on the main thread, later", first.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ad:zone_a"), first.events);
        // Once the answer has come, the zone counts as ready.
        assertTrue(AppLovinRouter.isInterstitialAdReady("zone_a"));

        // A cached zone is answered at once, and the new caller is not registered.
        AppLovinRouter.loadNextAdForZoneIdentifier("zone_a", app, second);
        // The second caller gets the cached ad straight away, without idling the looper.
        assertEquals(List.of("ad:zone_a"), second.events);

        AppLovinAd ad = AppLovinRouter.interstitialAdForZoneIdentifier("zone_a");
        assertEquals("zone_a", ad.getZoneId());
        assertNull("handed out once", AppLovinRouter.interstitialAdForZoneIdentifier("zone_a"));
        // Handing the ad out clears the zone's cache.
        assertFalse(AppLovinRouter.isInterstitialAdReady("zone_a"));

        // A failure reaches every caller still registered, whichever zone failed.
        Caller third = new Caller();
        Caller removed = new Caller();
        AppLovinRouter.loadNextAdForZoneIdentifier("zone_b", app, removed);
        // removeListener drops zone_b's caller before the looper runs, so its answer never reaches
        // it.
        AppLovinRouter.removeListener("zone_b");
        // An empty zone id makes the load fail, with the code 204 asserted below.
        AppLovinRouter.loadNextAdForZoneIdentifier("", app, third);
        shadowOf(Looper.getMainLooper()).idle();
        // first is still registered for zone_a, so after its earlier ad it also receives the
        // failure from the empty zone.
        assertEquals(List.of("ad:zone_a", "failed:204"), first.events);
        assertEquals(List.of("failed:204"), third.events);
        assertEquals("removed before its answer came", List.of(), removed.events);
    }
}
