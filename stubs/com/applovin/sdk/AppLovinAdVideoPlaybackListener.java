/*
 * Stand-in for AppLovin's video playback callback (com.applovin.sdk), in stubs/: see
 * adview/AppLovinIncentivizedInterstitial.
 */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
