package com.ixnotia.admediation.common;

import android.app.Activity;

/**
 * Receives the game activity's lifecycle calls from DGAdMediationManager. No network here needs
 * them, so each is only logged, and nothing here handles the back key.
 */
public class DGAdLifecycleManager {
    private static DGAdLifecycleManager sInstance = null;

    public static synchronized DGAdLifecycleManager getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdLifecycleManager();
        }
        return sInstance;
    }

    private void log(String state, Activity activity) {
        DGAdLog.d("lifecycle %s: %s", state, activity);
    }

    public void onCreate(Activity activity) {
        log("created", activity);
    }

    public void onStart(Activity activity) {
        log("started", activity);
    }

    public void onRestart(Activity activity) {
        log("restarted", activity);
    }

    public void onResume(Activity activity) {
        log("resumed", activity);
    }

    public void onPause(Activity activity) {
        log("paused", activity);
    }

    public void onStop(Activity activity) {
        log("stopped", activity);
    }

    public void onDestroy(Activity activity) {
        log("destroyed", activity);
    }

    /**
     * False: the back key is left to the game.
     */
    public boolean onBackPressed(Activity activity) {
        return false;
    }
}
