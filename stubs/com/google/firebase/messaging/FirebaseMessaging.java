/*
 * Stand-in for Firebase Cloud Messaging (stubs/): real tokens come only from Google's servers.
 * getToken answers with a real Task holding a token made once for this install and kept in the
 * app's preferences.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final String kPrefs = "FirebaseMessagingStandIn";
    private static final String kToken = "token";
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public Task<String> getToken() {
        SharedPreferences preferences = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences(kPrefs, Context.MODE_PRIVATE);
        String token = preferences.getString(kToken, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(kToken, token).apply();
        }
        return Tasks.forResult(token);
    }
}
