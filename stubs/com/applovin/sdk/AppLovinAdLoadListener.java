/*
 * Stand-in for AppLovin's ad load callback (com.applovin.sdk), in stubs/: see AppLovinAdService.
 */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
