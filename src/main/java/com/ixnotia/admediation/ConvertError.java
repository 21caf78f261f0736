/*
 * Translates error codes from the AdMob, Facebook, ironSource and MoPub SDKs into the shared
 * DGAdErrorCode values, so the freeze logic in DGAdAdapter can treat all networks alike. Each
 * method is a chain of equality checks, and any code it does not list is logged with its network
 * name and returned as UNSPECIFIED.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.mopub.mobileads.MoPubErrorCode;

public class ConvertError {


    public static DGAdErrorCode fromAdmob(int errorCode) {
        // Compares against AdMob's AdRequest constants; an invalid request becomes
        // ADAPTER_CONFIGURATION_ERROR and a network error becomes NETWORK_INVALID_STATE.
        if (com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR == errorCode) {
            return DGAdErrorCode.INTERNAL_ERROR;
        } else if (com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST == errorCode) {
            return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
        } else if (com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR == errorCode) {
            return DGAdErrorCode.NETWORK_INVALID_STATE;
        } else if (com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL == errorCode) {
            return DGAdErrorCode.NO_FILL;
        } else {
            DGAdLog.d("errorCode fromAdmob:%d", errorCode);
            return DGAdErrorCode.UNSPECIFIED;
        }
    }

    public static DGAdErrorCode fromFacebook(int errorCode) {
        // These mappings decide how long DGAdAdapter freezes a Facebook placement. For example,
        // 1001 becomes NO_FILL, which gives a 30 second freeze, and 1002 becomes
        // LOAD_TOO_FREQUENTLY_ERROR, which gives a 10 minute freeze.
        if (1001 == errorCode) {
            return DGAdErrorCode.NO_FILL;
        } else if (2001 == errorCode) {
            return DGAdErrorCode.INTERNAL_ERROR;
        } else if (2000 == errorCode) {
            return DGAdErrorCode.SERVER_ERROR;
        } else if (1002 == errorCode) {
            return DGAdErrorCode.LOAD_TOO_FREQUENTLY_ERROR;
        } else if (1000 == errorCode) {
            return DGAdErrorCode.NETWORK_INVALID_STATE;
        } else {
            DGAdLog.d("errorCode fromFacebook:%d", errorCode);
            return DGAdErrorCode.UNSPECIFIED;
        }
    }

    public static DGAdErrorCode fromIronSource(int errorCode) {
        // 524, 526 and 501 all become ADAPTER_CONFIGURATION_ERROR, and 509 and 606 both become
        // NO_FILL.
        if (520 == errorCode) {
            return DGAdErrorCode.NO_CONNECTION;
        } else if (524 == errorCode) {
            return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
        } else if (526 == errorCode) {
            return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
        } else if (501 == errorCode) {
            return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
        } else if (509 == errorCode || 606 == errorCode) {
            return DGAdErrorCode.NO_FILL;
        } else {
            DGAdLog.d("errorCode fromIronSource:%d", errorCode);
            return DGAdErrorCode.UNSPECIFIED;
        }
    }

    public static DGAdErrorCode fromMopub(MoPubErrorCode errorCode) {
        // Each listed MoPub constant maps to the DGAdErrorCode of the same name; a null errorCode
        // matches none and ends as UNSPECIFIED.
        if (MoPubErrorCode.NO_FILL == errorCode) {
            return DGAdErrorCode.NO_FILL;
        } else if (MoPubErrorCode.SERVER_ERROR == errorCode) {
            return DGAdErrorCode.SERVER_ERROR;
        } else if (MoPubErrorCode.INTERNAL_ERROR == errorCode) {
            return DGAdErrorCode.INTERNAL_ERROR;
        } else if (MoPubErrorCode.NO_CONNECTION == errorCode) {
            return DGAdErrorCode.NO_CONNECTION;
        } else if (MoPubErrorCode.NETWORK_NO_FILL == errorCode) {
            return DGAdErrorCode.NETWORK_NO_FILL;
        } else if (MoPubErrorCode.NETWORK_INVALID_STATE == errorCode) {
            return DGAdErrorCode.NETWORK_INVALID_STATE;
        } else if (MoPubErrorCode.VIDEO_NOT_AVAILABLE == errorCode) {
            return DGAdErrorCode.VIDEO_NOT_AVAILABLE;
        } else if (MoPubErrorCode.VIDEO_PLAYBACK_ERROR == errorCode) {
            return DGAdErrorCode.VIDEO_PLAYBACK_ERROR;
        } else {
            DGAdLog.d("MoPubErrorCode:%s", errorCode);
            return DGAdErrorCode.UNSPECIFIED;
        }
    }

}
