package com.ixnotia.admediation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DGAdCacheMgrTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void shippedNativePlacementFillsItsGroupsThenWinsABidAndPopsBestFirst() throws Exception {
        DGAdUtils.setContext(RuntimeEnvironment.getApplication());
        for (DGAdAdapter adapter : DGAdCacheDataBase.getInstance().getCaches(DGAdType.Native)) {
            DGAdCacheDataBase.getInstance().invalidate(adapter);  // left by other tests
        }
        List<String> events = new ArrayList<>();
        DGAdConfig.getInstance().updateConfig(config -> events.add("config"));
        assertEquals(List.of("config"), events);
        String placement = "Native";
        assertEquals(DGAdType.Native, DGAdConfig.getAdType(placement));
        DGAdPlacementData data = DGAdPlacementData.build(DGAdConfig.getInstance().getPlacementData(placement),
                DGAdType.Native, false);
        DGAdRequestMgr requestMgr = new DGAdRequestMgr();
        requestMgr.setLaunchDelay(data.getOption().getLaunchDelay());
        requestMgr.setScheduleInterval(data.getOption().getSchedualInterval());
        DGAdCacheMgr mgr = new DGAdCacheMgr(placement, data, requestMgr, new DGAdBidRequestMgr());

        // The test plays DGAdPlacement: it lets every platform cache and builds adapters whose
        // network fills at once.
        mgr.setListener(new DGAdCacheMgr.DGAdCacheMgrListener() {
            public boolean shouldCache(String platformId) {
                return true;
            }

            public DGAdAdapter adapterForPlatform(String platformId) {
                events.add(platformId);
                FakeAdapter adapter = new FakeAdapter(platformId, data.getPlatformInfo(platformId), DGAdType.Native);
                adapter.mgr = mgr;
                return adapter;
            }

            public boolean hasRequestAd(DGAdType adType, DGAdPlatform platform) {
                return false;
            }
        });
        requestMgr.launch();
        mgr.launch();
        assertTrue(mgr.isRuning());
        assertEquals("each group asks for its platform at launch", List.of("config", "facebook_high", "facebook_middle"), events);
        assertTrue(mgr.hasRequest("fb_native_high"));
        assertTrue(mgr.hasRequest(DGAdType.Native, DGAdPlatform.Facebook));

        idle(0);
        assertTrue("one request per tick", mgr.hasSdkCached("fb_native_high"));
        assertFalse(mgr.hasSdkCached("fb_native_middle"));
        idle(1000);
        assertEquals(2, mgr.getCacheCount());
        assertTrue(mgr.hasCached(DGAdCacheGroupGrade.Middle.getValue()));
        assertEquals("bidding waits for its delay once every group has answered", 3, events.size());

        idle(2000);
        assertEquals(List.of("config", "facebook_high", "facebook_middle", "facebook_bid"), events);
        assertEquals(3, mgr.getCacheCount());

        // The bid (High, priced by Facebook at the configured 2.5) ranks first, then by grade.
        DGAdAdapter won = mgr.popCache();
        assertEquals("facebook_bid", won.getPlatformId());
        assertEquals(2.5, won.getPrice(), 0);
        JSONObject payload = new JSONObject((String) won.getInfo().get("bid_payload"));
        assertEquals("fb_native_bid", payload.getString("placement_id"));
        assertEquals("facebook_high", mgr.popCache().getPlatformId());
        assertEquals("facebook_middle", mgr.popCache().getPlatformId());
        assertNull(mgr.popCache());
        assertFalse(mgr.hasCached());

        mgr.destroy();
        assertFalse(mgr.isRuning());
    }
}
