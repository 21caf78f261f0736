/*
 * Stand-in for AppLovin's interstitial entry point (com.applovin.adview), in stubs/: see
 * AppLovinInterstitialAdDialog.
 */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog(context);
    }
}
