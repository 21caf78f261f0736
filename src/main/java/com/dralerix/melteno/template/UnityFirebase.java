/*
 * Connects the app to Firebase and to the services that need Firebase data. initFirebase starts
 * Firebase and, once the messaging token has been fetched, passes it to Adjust and MeltenoSta.
 * analyticsLogEvent turns a JSON object of parameters into a Bundle and logs it through the
 * FirebaseAnalytics instance cached on the singleton. Dynamic links are stored as one JSON string
 * under a single key in a private SharedPreferences file; the readers parse that string again on
 * every call, and removeDynamicLink writes it back without the removed entry.
 */
package com.dralerix.melteno.template;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.degoo.diguogameshow.MeltenoSta;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityFirebase {
    public static final UnityFirebase getInstance() {
        return SingletonUnityFirebase.INSTANCE;
    }

    private FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Built on the first call from Utils.getActivity() and kept after that, so the first call
     * should come after an activity has been registered with Utils.
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(Utils.getActivity());
        }
        return mFirebaseAnalytics;
    }

    public void initFirebase(@NonNull final Context context) {
        FirebaseApp.initializeApp(context);
        // The token arrives asynchronously; a failed fetch forwards nothing to Adjust or MeltenoSta.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                final String token = task.getResult();
                // Both calls share one try block, so an UnsatisfiedLinkError thrown by
                // Adjust.setPushToken also skips the MeltenoSta upload; either error is swallowed
                // inside the callback.
                try {
                    Adjust.setPushToken(token, context);
                    MeltenoSta.uploadRemotePushToken(token);
                } catch (UnsatisfiedLinkError linkError) {

                }
            }
        });
    }

    private static final String kLinks = "UnityFirebase_dynamicLinks";
    /**
     * Reads the stored string from scratch on each call. A missing value, or one of two characters
     * or fewer such as "{}" or "", counts as no links and gives null. A string that does not parse
     * also gives null.
     */
    public static JSONObject getDynamicLinksJsonObject() {
        SharedPreferences preferences = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences(kLinks, Context.MODE_PRIVATE);
        String dicString = preferences.getString(kLinks, null);
        if (dicString == null || dicString.length() <= 2) {
            return null;
        }
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(dicString);
        } catch (JSONException ignored) {

        }
        return jsonObj;
    }
    /**
     * Always returns JSON text, never null: "{}" stands in for an empty, missing or unparsable
     * store.
     */
    public static String getDynamicLinks() {
        JSONObject jsonObj = getDynamicLinksJsonObject();
        if (jsonObj == null) {
            return "{}";
        }

        return jsonObj.toString();
    }

    /**
     * Does nothing when no links are stored or when the guid is not a key in them.
     */
    public static void removeDynamicLink(String guid) {
        JSONObject json = getDynamicLinksJsonObject();
        if (json == null) {
            return;
        }

        if (json.has(guid)) {
            json.remove(guid);

            SharedPreferences preferences = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences(kLinks, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            // clear() removes every key in this preferences file before the links key is written
            // back, so afterwards the file holds only that key; apply() writes to disk
            // asynchronously.
            edit.clear();
            edit.putString(kLinks, json.toString());
            edit.apply();
        }
    }

    public static String buildLink(String url, String affCode, String referrerCode, String referrerUrl, boolean shortUrl) {
        return "";
    }

    public static void analyticsLogEvent(final String eventId, final String paramsJson) {
        PubShareService.getInstance().getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                // Null text and anything of two characters or fewer, such as "{}", are skipped.
                // Each value is coerced to a string, so '{"level":3}' becomes the Bundle entry
                // level="3". If parsing fails partway, the keys already copied stay in the Bundle
                // and the event is still logged.
                if (paramsJson != null && paramsJson.length() > 2) {
                    try {
                        JSONObject extras = new JSONObject(paramsJson);
                        Iterator<String> keys = extras.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            params.putString(k, extras.getString(k));
                        }
                    } catch (JSONException exception) {

                    }
                }

                if (UnityFirebase.getInstance().getFirebaseAnalytics() != null) {
                    UnityFirebase.getInstance().getFirebaseAnalytics().logEvent(eventId, params);
                }
            }
        });
    }

    /**
     * Holder class: INSTANCE is created once, when getInstance first touches this class, and JVM
     * class initialization keeps the creation to one thread.
     */
    private static class SingletonUnityFirebase {
        private static final UnityFirebase INSTANCE = new UnityFirebase();
    }
}
