/*
 * Tests how DGAdBidCacheGroup judges a facebook_bid bid for Bbanner ads against the ads already
 * cached in the shared DGAdCacheDataBase singleton. The placement data set floors of High 3,
 * Middle 1 and Low 0.5, a 20 percent premium for Middle, and lose_pr 100. bid() feeds one bid
 * through onBidRequestLoaded and reads the outcome from two stubs: Outcomes counts the win or loss
 * sent to the network, and Manager records the adapter built when a win queues the ad's load.
 * setUp empties this type's cache first, and the request queued by each win is cancelled so that
 * bids stay independent.
 */
package com.ixnotia.admediation;

import static com.ixnotia.admediation.type.DGAdCacheGroupGrade.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.ixnotia.admediation.event.DGAdBidCustomEvent;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DGAdBidCacheGroupTest {
    private static final DGAdType TYPE = DGAdType.Bbanner;

    /** Counts what reaches the network's custom event. */
    static class Outcomes extends DGAdBidCustomEvent {
        /**
         * Counts are kept per instance, and bid() makes a new Outcomes for every bid.
         */
        int wins = 0;
        int losses = 0;

        /**
         * Does nothing: the bid is set on the adapter directly, so no network load is needed.
         */
        @Override
        public void loadBid(Context context, DGAdType adType, Listener listener, Map<String, Object> info) {
        }

        @Override
        public void notifyWin() {
            wins++;
        }

        @Override
        public void notifyLoss() {
            losses++;
        }
    }

    /** Plays the cache manager: caches anything, builds adapters from the placement data. */
    class Manager implements DGAdBidCacheGroup.Listener {
        DGAdAdapter built = null;

        public void onRequestLoaded(DGAdRequest request) {}
        public void onRequestFailed(DGAdRequest request, String error) {}
        /**
         * Says yes to every cache question and no to pausing, so only the bid rules decide the
         * outcome.
         */
        public boolean shouldCache(String platform) { return true; }
        public boolean isPaused(DGAdCacheGroup cacheGroup) { return false; }
        public boolean shouldCacheAdpater(DGAdAdapter adapter) { return true; }
        public void onBidRequestLoaded(DGAdBidRequest bidRequest) {}
        public void onBidRequestFailed(DGAdBidRequest bidRequest, String error) {}

        /**
         * Builds a FakeAdapter from the placement's info for the platform and keeps it in built;
         * built stays null when no load was queued.
         */
        public DGAdAdapter adapterForPlatform(String platform) {
            built = new FakeAdapter(platform, data.getPlatformInfo(platform), TYPE);
            return built;
        }
    }

    private DGAdPlacementData data;
    private DGAdRequestMgr requestMgr;
    private DGAdBidCacheGroup group;
    private Manager manager;

    @Before
    public void setUp() throws Exception {
        // The cache database is a singleton, so entries left by earlier tests are invalidated
        // first.
        for (DGAdAdapter adapter : DGAdCacheDataBase.getInstance().getCaches(TYPE)) {
            DGAdCacheDataBase.getInstance().invalidate(adapter);
        }
        // The floors assign each price its grade: 3 and up is High, 1 up to 3 is Middle, 0.5 up to
        // 1 is Low, and below 0.5 there is no grade.
        data = DGAdPlacementData.build(new JSONObject("{\"platforms\": {\"facebook_bid\": {\"placement_id\": \"bid_fb\"}},"
                + "\"option\": {\"bid\": {\"lose_pr\": 100, \"up_middle_percent\": 0.2, \"up_low_percent\": 0.3}},"
                + "\"bidding\": {\"platforms\": [\"facebook_bid\"], \"floors\": {\"High\": 3, \"Middle\": 1, \"Low\": 0.5}}}"),
                TYPE, false);
        requestMgr = new DGAdRequestMgr();
        manager = new Manager();
        // The group reports to manager, so any load it starts goes through adapterForPlatform.
        group = DGAdBidCacheGroup.build(TYPE, data, requestMgr, new DGAdBidRequestMgr(), manager);
    }

    private static FakeAdapter cache(String platformId, DGAdCacheGroupGrade grade, double price) {
        // The sdk id joins the platform id and the price: applovin_a with 5 gives applovin_a5.0,
        // so each cached ad has its own id.
        FakeAdapter adapter = FakeAdapter.of(platformId, platformId + price, TYPE, grade, price);
        DGAdCacheDataBase.getInstance().pushCache(adapter);
        return adapter;
    }

    /**
     * Runs a Facebook bid at price through onBidRequestLoaded; a win must have queued the ad's
     * load with the bid's price, grade and payload. The outcome reaches the network once.
     */
    private String bid(double price) {
        DGAdBidAdapter adapter = new DGAdBidAdapter("facebook_bid", data.getPlatformInfo("facebook_bid"), TYPE);
        Outcomes outcomes = new Outcomes();
        // Sets the custom event and the bid straight on the adapter, without a real bid request.
        adapter.mCustomEvent = outcomes;
        adapter.mBid = new DGAdBid(price, "USD", "payload" + price);
        // Reset here, so a null built afterwards means this bid queued no load.
        manager.built = null;
        group.onBidRequestLoaded(DGAdBidRequest.build(adapter, group, 0, 0));
        // The group has already sent one outcome; these two extra calls must not add another, as
        // the next assert checks.
        adapter.notifyWin();
        adapter.notifyLoss();
        assertEquals("one outcome at " + price, 1, outcomes.wins + outcomes.losses);
        if (outcomes.losses == 1) {
            assertNull(manager.built);
            return "loss";
        }
        // A win queues a load request under the placement id bid_fb.
        assertTrue(requestMgr.hasRequest("bid_fb"));
        // The built adapter carries the bid's price, the grade the bid config gives that price,
        // and the payload, e.g. payload4.0 for bid(4).
        assertEquals(price, manager.built.getPrice(), 0);
        assertEquals(data.getBidConfig().getGrade(price), manager.built.getGrade());
        assertEquals("payload" + price, manager.built.getInfo().get("bid_payload"));
        assertSame(adapter, manager.built.getBidAdapter());
        // Cancels the queued request so the next bid does not find bid_fb already requested.
        requestMgr.cancelAllRequestByLisener(group);
        return "win";
    }

    @Test
    public void withoutACacheOfItsPlatformABidIsJudgedAgainstTheOthers() {
        // 0.2 is under Low's floor of 0.5.
        assertEquals("below every floor", "loss", bid(0.2));
        // With no caches at all, a High bid of 4 wins.
        assertEquals("High with fewer than two caches", "win", bid(4));
        cache("applovin_a", High, 5);
        cache("applovin_b", High, 3.5);
        cache("applovin_c", Middle, 1);
        // With caches priced 5, 3.5 and 1, a bid of 3.2 is High but below 3.5, the second-highest
        // price.
        assertEquals("High below the second-highest price", "loss", bid(3.2));
        // A bid equal to 3.5 is enough to win.
        assertEquals("win", bid(3.5));
        // 2 is graded Middle, and the group holds caches priced above it.
        assertEquals("Middle under a higher-priced cache", "loss", bid(2));
        for (DGAdAdapter adapter : DGAdCacheDataBase.getInstance().getCaches(TYPE)) {
            DGAdCacheDataBase.getInstance().invalidate(adapter);
        }
        // With the caches gone, the same Middle bid of 2 wins.
        assertEquals("win", bid(2));
        // 0.6 is graded Low, and with lose_pr 100 it loses even when no cache is present.
        assertEquals("Low loses at lose_pr 100", "loss", bid(0.6));
    }

    @Test
    public void withACacheOfItsPlatformTheGradeAndPremiumDecide() {
        FakeAdapter old = cache("facebook_old", Middle, 2);
        // The only cache of this platform is Middle at 2; 3.5 is graded High, a better grade, and
        // wins.
        assertEquals("a better grade", "win", bid(3.5));
        // A bid with the same grade must beat 20 percent above 2, that is 2.4: 2.3 falls short,
        // and 2.5 clears it.
        assertEquals("Middle short of the 20% premium", "loss", bid(2.3));
        assertEquals("win", bid(2.5));
        // 0.8 is graded Low, below the cached Middle.
        assertEquals("a worse grade", "loss", bid(0.8));

        DGAdCacheDataBase.getInstance().invalidate(old);
        // Replaces the same-platform cache with a High one at 4, next to an AppLovin High cache at
        // 5.
        cache("facebook_old", High, 4);
        cache("applovin_a", High, 5);
        // 3.9 is High but below 4, the lowest High cache.
        assertEquals("High below the lowest High cache", "loss", bid(3.9));
        assertEquals("win", bid(4.5));
    }
}
