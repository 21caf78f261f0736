package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.event.DGAdBidCustomEvent;
import com.ixnotia.admediation.event.DGAdFacebookBidCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

/**
 * Builds the bid custom event of a platform; only Facebook bids.
 */
public class DGAdBidFactory {

    /**
     * Null for a platform that does not bid.
     */
    public static DGAdBidCustomEvent buildCustomEvent(DGAdPlatform platform) {
        if (DGAdPlatform.Facebook == platform) {
            return new DGAdFacebookBidCustomEvent();
        }
        return null;
    }
}
