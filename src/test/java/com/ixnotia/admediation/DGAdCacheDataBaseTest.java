/*
 * Checks the shared ad cache for one ad type using four fake adapters. One adapter is invalidated
 * after being pushed, so every count and lookup must skip it. Queries by grade mask, platform,
 * price and id are checked against the three live adapters. Pop and invalidate then empty the
 * cache, and the listener log shows each insert and removal was reported in order.
 */
package com.ixnotia.admediation;

import static com.ixnotia.admediation.type.DGAdCacheGroupGrade.*;
import static org.junit.Assert.*;

import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DGAdCacheDataBaseTest {

    @Test
    public void popCacheTakesTheBestLiveAdapterAndSortRanksGradeThenPrice() {
        DGAdType type = DGAdType.Hbanner;
        DGAdCacheDataBase db = DGAdCacheDataBase.getInstance();
        List<String> events = new ArrayList<>();
        db.setListener(new DGAdCacheDataBase.DGAdCacheDataBaseListener() {
            @Override
            public void onCacheDidInsert(DGAdCacheDataBase cache, DGAdAdapter adapter) {
                events.add("+" + adapter.getPrice());
            }

            @Override
            public void onCacheDidRemove(DGAdCacheDataBase cache, DGAdAdapter adapter) {
                events.add("-" + adapter.getPrice());
            }
        });
        // The second string is the id that popCache looks up, and the logged "+1.0" shows that the
        // last argument is the price.
        FakeAdapter dead = FakeAdapter.of("applovin_a", "db_a", type, Low, 1);
        FakeAdapter older = FakeAdapter.of("applovin_a", "db_a", type, High, 2);
        FakeAdapter other = FakeAdapter.of("facebook_b", "db_b", type, Middle, 9);
        FakeAdapter newer = FakeAdapter.of("applovin_a", "db_a", type, High, 5);
        for (FakeAdapter adapter : Arrays.asList(dead, older, other, newer)) {
            db.pushCache(adapter);
        }
        dead.invalidate();

        assertEquals("only live adapters count", 3, db.cacheCount(type));
        assertEquals(2, db.cacheCount(type, High.getValue()));
        assertFalse(db.hasCache(type, Low.getValue()));
        // Grades are bit flags, so Middle | Low matches the Middle-grade Facebook adapter.
        assertTrue(db.hasCache(type, DGAdPlatform.Facebook, Middle.getValue() | Low.getValue()));
        assertNull(db.getCache(type, DGAdPlatform.Facebook, High.getValue()));
        // Both live AppLovin High adapters match, and the one pushed first wins even though newer
        // is pricier.
        assertSame("the oldest of the platform", older, db.getCache(type, DGAdPlatform.AppLovin, High.getValue()));
        // The live prices are 2, 5 and 9, and only 9 is counted, so a price equal to the bound
        // does not count as higher.
        assertEquals(1, db.countHigher(type, 5));
        assertEquals(Arrays.asList(other), db.getCaches(type, new ArrayList<>(Arrays.asList("facebook_b"))));

        ArrayList<DGAdAdapter> ranked = db.getCaches(type);
        DGAdCacheDataBase.sort(ranked);
        // Grade outranks price: other costs 9 but is Middle, so it comes after both High adapters,
        // which are ordered 5 then 2.
        assertEquals(Arrays.asList(newer, older, other), ranked);

        // popCache takes one id's adapters best first, dropping dead ones.
        assertSame(newer, db.popCache(type, "db_a"));
        assertSame(older, db.popCache(type, "db_a"));
        assertNull(db.popCache(type, "db_a"));
        assertTrue(db.invalidate(other));
        assertTrue(other.isInvalidated());
        assertFalse("not cached any more", db.invalidate(other));
        assertFalse(db.hasCache(type));
        // "-1.0" comes before "-5.0", so the dead adapter leaves the cache no later than the first
        // pop, before any live adapter does.
        assertEquals(Arrays.asList("+1.0", "+2.0", "+9.0", "+5.0", "-1.0", "-5.0", "-2.0", "-9.0"), events);
        // The singleton outlives this test, so its listener must stop writing into this test's
        // list.
        db.setListener(null);
    }
}
