/*
 * Stand-in for AppLovin's ad service (com.applovin.sdk), in stubs/: the real one loads ads from
 * AppLovin's servers. A load for a non-empty zone id fills with an ad of that zone; an empty zone
 * id, or a load before initializeSdk, fails. Either answer comes on the main thread.
 */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    /**
     * No ad for this request.
     */
    public static final int NO_FILL = 204;
    /**
     * The SDK was not initialized.
     */
    public static final int SDK_DISABLED = -22;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    AppLovinAdService() {
    }

    public void loadNextAdForZoneId(final String zoneId, final AppLovinAdLoadListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!AppLovinSdk.isInitialized()) {
                    listener.failedToReceiveAd(SDK_DISABLED);
                } else if (zoneId == null || zoneId.isEmpty()) {
                    listener.failedToReceiveAd(NO_FILL);
                } else {
                    listener.adReceived(new AppLovinAd(zoneId));
                }
            }
        });
    }
}
