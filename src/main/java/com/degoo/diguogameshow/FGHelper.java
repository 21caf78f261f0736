package com.degoo.diguogameshow;

import android.app.Activity;
import android.provider.Settings;

/**
 * Device ids for the stats and tracking calls.
 */
public final class FGHelper {
    private static Activity sContext = null;
    private static String sIDFA = null;

    public static void setContext(Activity activity) {
        sContext = activity;
    }

    public static void setIDFA(String idfa) {
        sIDFA = idfa;
    }

    /**
     * The Android id of the device, or null without an activity.
     */
    public static String getSSAID(Activity activity) {
        if (activity == null) {
            return null;
        }
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }
}
