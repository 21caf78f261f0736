/*
 * Stand-in for an AppLovin ad (com.applovin.sdk), in stubs/: see AppLovinAdService.
 */
package com.applovin.sdk;

public class AppLovinAd {
    private final String mZoneId;

    AppLovinAd(String zoneId) {
        mZoneId = zoneId;
    }

    public String getZoneId() {
        return mZoneId;
    }
}
