/*
 * Stand-in for AppLovin's ad display callback (com.applovin.sdk), in stubs/: see
 * adview/AppLovinInterstitialAdDialog and adview/AppLovinAdView.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
