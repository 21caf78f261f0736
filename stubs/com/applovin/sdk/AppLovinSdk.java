/*
 * Stand-in for AppLovin's SDK entry point (com.applovin.sdk), in stubs/: the real SDK gets its
 * ads from AppLovin's servers. Only the members the ad mediation calls; AppLovinAdService does
 * the loading.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static AppLovinSdk sInstance = null;
    private static boolean sInitialized = false;

    private final AppLovinAdService mAdService = new AppLovinAdService();

    public static synchronized void initializeSdk(Context context) {
        sInitialized = true;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    public AppLovinAdService getAdService() {
        return mAdService;
    }

    static synchronized boolean isInitialized() {
        return sInitialized;
    }
}
