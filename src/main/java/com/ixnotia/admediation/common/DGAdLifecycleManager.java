package com.ixnotia.admediation.common;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Receives the game activity's lifecycle calls from DGAdMediationManager and keeps the current
 * activity and the state it last reached. Nothing here handles the back key, so onBackPressed
 * leaves it to the game.
 */
public class DGAdLifecycleManager {
    private static DGAdLifecycleManager sInstance = null;

    private WeakReference<Activity> mActivity = null;
    private String mState = null;

    public static synchronized DGAdLifecycleManager getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdLifecycleManager();
        }
        return sInstance;
    }

    private void moveTo(Activity activity, String state) {
        mActivity = new WeakReference<>(activity);
        mState = state;
        Log.d("DGAd", "lifecycle " + state + ": " + activity);
    }

    public void onCreate(Activity activity) {
        moveTo(activity, "created");
    }

    public void onStart(Activity activity) {
        moveTo(activity, "started");
    }

    public void onRestart(Activity activity) {
        moveTo(activity, "restarted");
    }

    public void onResume(Activity activity) {
        moveTo(activity, "resumed");
    }

    public void onPause(Activity activity) {
        moveTo(activity, "paused");
    }

    public void onStop(Activity activity) {
        moveTo(activity, "stopped");
    }

    /**
     * Forgets the activity only when it is the one held.
     */
    public void onDestroy(Activity activity) {
        if (mActivity != null && mActivity.get() == activity) {
            mActivity = null;
        }
        mState = "destroyed";
        Log.d("DGAd", "lifecycle destroyed: " + activity);
    }

    /**
     * False: the back key is not consumed here.
     */
    public boolean onBackPressed(Activity activity) {
        return false;
    }
}
