/*
 * Stand-in for Firebase's FirebaseApp (stubs/). The real Firebase AARs register their components
 * through Gradle's manifest merge and need a google-services config, so they can't run here.
 * Only the members the bridge calls.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sInstance = null;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /**
     * Makes the default app for this context's application, replacing an earlier one.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        sInstance = new FirebaseApp(context.getApplicationContext());
        return sInstance;
    }

    /**
     * Like Firebase's own, this throws until initializeApp has run.
     */
    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
