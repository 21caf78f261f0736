/*
 * Stand-in for AppLovin's privacy settings (com.applovin.sdk), in stubs/: the real SDK sends the
 * user's consent with its ad requests. This one keeps it.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean sHasUserConsent = false;

    public static synchronized void setHasUserConsent(boolean hasUserConsent, Context context) {
        sHasUserConsent = hasUserConsent;
    }
}
