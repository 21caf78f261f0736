/*
 * Tests DGAdAdapter's static bookkeeping, which is keyed by SDK placement id. One part is in-use
 * marks for ids and, for singleton adapters, one slot per platform and type group. The other is
 * load freezes after failures: fixed per error for the Facebook platform, counted against a
 * threshold for other platforms, and cleared by a successful load. Each test uses its own ids, so
 * records left by other tests do not reach its checks.
 */
package com.ixnotia.admediation;

import static com.ixnotia.admediation.type.DGAdErrorCode.*;
import static org.junit.Assert.*;

import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DGAdAdapterTest {

    private static FakeAdapter adapter(String platformId, String sdkId, DGAdType type) {
        // Every helper adapter has grade High and price 1; only the ids and the type vary.
        return FakeAdapter.of(platformId, sdkId, type, DGAdCacheGroupGrade.High, 1);
    }

    /** Frozen for ms, less the few ms the test took. */
    private static void assertFrozen(long ms, String sdkId) {
        // Allows up to a second of elapsed time: for 30000 the remaining value must lie between
        // 29001 and 30000.
        long left = DGAdAdapter.getSdkFrozenMs(sdkId);
        assertTrue(sdkId + " frozen " + left, left > ms - 1000 && left <= ms);
    }

    @Test
    public void inUseByIdAndSingletonSlotPerTypeGroup() {
        FakeAdapter plain = adapter("facebook_x", "inuse_fb", DGAdType.Interstitial);
        // The platform comes from the prefix of the platform id, facebook_ here.
        assertEquals(DGAdPlatform.Facebook, plain.getPlatform());
        assertEquals("inuse_fb", plain.sdkPlacementId());
        DGAdAdapter.setIsInUse(plain, true);
        assertTrue(DGAdAdapter.isInUse(plain));
        assertTrue(DGAdAdapter.isIdInUse("inuse_fb"));
        // The id is marked, but a non-singleton adapter takes no platform slot.
        assertFalse("not a singleton: no slot taken", DGAdAdapter.isPlatformInUse(DGAdType.Interstitial, DGAdPlatform.Facebook));
        DGAdAdapter.setIsInUse(plain, false);
        assertFalse(DGAdAdapter.isInUse(plain));

        // A singleton banner takes the slot Banner, Hbanner and Bbanner share; another id of the
        // same platform is then in use too, but not for another type group.
        FakeAdapter banner = adapter("applovin_b", "inuse_b1", DGAdType.Banner);
        banner.setIsSingleton(true);
        DGAdAdapter.setIsInUse(banner, true);
        FakeAdapter hbanner = adapter("applovin_h", "inuse_h1", DGAdType.Hbanner);
        hbanner.setIsSingleton(true);
        FakeAdapter interstitial = adapter("applovin_i", "inuse_i1", DGAdType.Interstitial);
        interstitial.setIsSingleton(true);
        // hbanner has a different id and is in use only because banner holds the group slot that
        // AppLovin banners share.
        assertTrue(DGAdAdapter.isInUse(hbanner));
        // Interstitial belongs to another type group, so the slot does not cover it.
        assertFalse(DGAdAdapter.isInUse(interstitial));
        assertFalse("Native has no slot", DGAdAdapter.isPlatformInUse(DGAdType.Native, DGAdPlatform.AppLovin));
        DGAdAdapter.setIsInUse(hbanner, false);
        assertFalse("clearing any singleton of the group frees the slot",
                DGAdAdapter.isPlatformInUse(DGAdType.Banner, DGAdPlatform.AppLovin));
        assertTrue("the id itself stays marked", DGAdAdapter.isIdInUse("inuse_b1"));
    }

    @Test
    public void facebookFreezesAreFixedOthersAreCountedAndLoadsLiftThem() {
        FakeAdapter facebook = adapter("facebook_f", "freeze_fb", DGAdType.Native);
        // A single Facebook NO_FILL freezes the id for 30000 ms.
        DGAdAdapter.onAdapterDidFailWithError(facebook, NO_FILL);
        assertFrozen(30000, "freeze_fb");
        assertEquals("Facebook failures are not counted", 0, DGAdAdapter.getSdkFrozenNums("freeze_fb"));
        // LOAD_TOO_FREQUENTLY_ERROR replaces the earlier freeze with 600000 ms.
        DGAdAdapter.onAdapterDidFailWithError(facebook, LOAD_TOO_FREQUENTLY_ERROR);
        assertFrozen(600000, "freeze_fb");
        // Setting zero lifts the freeze before the next check.
        DGAdAdapter.setSdkFrozenMs(0, "freeze_fb");
        DGAdAdapter.onAdapterDidFailWithError(facebook, NETWORK_INVALID_STATE);
        // NETWORK_INVALID_STATE leaves a Facebook id unfrozen.
        assertEquals(0, DGAdAdapter.getSdkFrozenMs("freeze_fb"));

        FakeAdapter other = adapter("applovin_f", "freeze_al", DGAdType.Interstitial);
        // Sets a threshold of two counted failures, with 60000 ms per freeze.
        other.setFrozenReqNums(2);
        other.setFrozenMs(60000);
        DGAdAdapter.onAdapterDidFailWithError(other, NO_CONNECTION);
        DGAdAdapter.onAdapterDidFailWithError(other, NO_FILL);
        assertEquals("NO_CONNECTION is not counted", 1, DGAdAdapter.getSdkFrozenNums("freeze_al"));
        // One counted failure is below the threshold, so there is no freeze yet.
        assertEquals(0, DGAdAdapter.getSdkFrozenMs("freeze_al"));
        DGAdAdapter.onAdapterDidFailWithError(other, SERVER_ERROR);
        // SERVER_ERROR brings the count to 2, which reaches the threshold and freezes the id for
        // 60000 ms.
        assertFrozen(60000, "freeze_al");
        DGAdAdapter.setSdkFrozenMs(0, "freeze_al");
        DGAdAdapter.onAdapterDidFailWithError(other, NO_FILL);
        assertFrozen(60000, "freeze_al");  // past the threshold each failure re-arms

        // A successful load clears both the freeze and the count.
        DGAdAdapter.onAdapterDidLoad(other);
        assertEquals(0, DGAdAdapter.getSdkFrozenMs("freeze_al"));
        assertEquals(0, DGAdAdapter.getSdkFrozenNums("freeze_al"));
    }
}
