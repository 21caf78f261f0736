/*
 * Pins the mapping from each ad network's error codes to DGAdErrorCode: AdMob, Facebook and
 * ironSource integers, MoPub enum values, and AppLovin codes through AppLovinRouter.getErrorCode.
 * Each network is checked with two parallel arrays holding the inputs and the expected results at
 * the same index. Each list ends with a value that maps to UNSPECIFIED.
 */
package com.ixnotia.admediation;

import static com.ixnotia.admediation.type.DGAdErrorCode.*;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.AdRequest;
import com.mopub.mobileads.MoPubErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertErrorTest {

    @Test
    public void eachNetworksCodesMapAsWritten() {
        assertEquals(INTERNAL_ERROR, ConvertError.fromAdmob(AdRequest.ERROR_CODE_INTERNAL_ERROR));
        assertEquals(ADAPTER_CONFIGURATION_ERROR, ConvertError.fromAdmob(AdRequest.ERROR_CODE_INVALID_REQUEST));
        assertEquals(NETWORK_INVALID_STATE, ConvertError.fromAdmob(AdRequest.ERROR_CODE_NETWORK_ERROR));
        assertEquals(NO_FILL, ConvertError.fromAdmob(AdRequest.ERROR_CODE_NO_FILL));
        // An AdMob code without a case, such as 99, gives UNSPECIFIED.
        assertEquals(UNSPECIFIED, ConvertError.fromAdmob(99));

        int[] facebook = {1001, 2001, 2000, 1002, 1000, 7};
        // Matches the codes by index: 1001 gives NO_FILL, while 7 falls through to UNSPECIFIED.
        Object[] fromFacebook = {NO_FILL, INTERNAL_ERROR, SERVER_ERROR, LOAD_TOO_FREQUENTLY_ERROR, NETWORK_INVALID_STATE, UNSPECIFIED};
        for (int i = 0; i < facebook.length; i++) {
            assertEquals(fromFacebook[i], ConvertError.fromFacebook(facebook[i]));
        }

        int[] ironSource = {520, 524, 526, 501, 509, 606, 508};
        // Several codes share a result: 524, 526 and 501 all give ADAPTER_CONFIGURATION_ERROR, and
        // 509 and 606 both give NO_FILL.
        Object[] fromIronSource = {NO_CONNECTION, ADAPTER_CONFIGURATION_ERROR, ADAPTER_CONFIGURATION_ERROR,
                ADAPTER_CONFIGURATION_ERROR, NO_FILL, NO_FILL, UNSPECIFIED};
        for (int i = 0; i < ironSource.length; i++) {
            assertEquals(fromIronSource[i], ConvertError.fromIronSource(ironSource[i]));
        }

        MoPubErrorCode[] mopub = {MoPubErrorCode.NO_FILL, MoPubErrorCode.SERVER_ERROR, MoPubErrorCode.INTERNAL_ERROR,
                MoPubErrorCode.NO_CONNECTION, MoPubErrorCode.NETWORK_NO_FILL, MoPubErrorCode.NETWORK_INVALID_STATE,
                MoPubErrorCode.VIDEO_NOT_AVAILABLE, MoPubErrorCode.VIDEO_PLAYBACK_ERROR, MoPubErrorCode.CANCELLED, null};
        // Most MoPub values keep their name; CANCELLED and a null code both give UNSPECIFIED, so
        // null is accepted without an exception.
        Object[] fromMopub = {NO_FILL, SERVER_ERROR, INTERNAL_ERROR, NO_CONNECTION, NETWORK_NO_FILL,
                NETWORK_INVALID_STATE, VIDEO_NOT_AVAILABLE, VIDEO_PLAYBACK_ERROR, UNSPECIFIED, UNSPECIFIED};
        for (int i = 0; i < mopub.length; i++) {
            assertEquals(fromMopub[i], ConvertError.fromMopub(mopub[i]));
        }

        int[] appLovin = {204, -1, -1009, -1001, -7};
        // AppLovin codes are mapped by the router, not by ConvertError; -1 and -7 both give
        // UNSPECIFIED.
        Object[] fromAppLovin = {NETWORK_NO_FILL, UNSPECIFIED, NO_CONNECTION, NETWORK_TIMEOUT, UNSPECIFIED};
        for (int i = 0; i < appLovin.length; i++) {
            assertEquals(fromAppLovin[i], AppLovinRouter.getErrorCode(appLovin[i]));
        }
    }
}
