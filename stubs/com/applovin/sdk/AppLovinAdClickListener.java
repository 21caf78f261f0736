/*
 * Stand-in for AppLovin's ad click callback (com.applovin.sdk), in stubs/: see
 * adview/AppLovinInterstitialAdDialog and adview/AppLovinAdView.
 */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
