package com.ixnotia.admediation.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class DGAdUtils {
    private static final String PREFS_NAME = "dgad_mediation";
    private static final String KEY_GDPR_CONSENT = "dgad_gdpr_consent";
    /**
     * EU member states and the other EEA countries.
     */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"));

    private static Context sContext = null;
    private static Handler sHandler = null;
    private static View sContentView = null;
    private static RelativeLayout sAdParentLayout = null;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The application's meta-data value under name as text, or null.
     */
    public static String getMetaData(Context context, String name) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData != null ? metaData.get(name) : null;
            return value != null ? String.valueOf(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void setHandler(Handler handler) {
        sHandler = handler;
    }

    private static Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    /**
     * Runs at once when called on the UI thread, otherwise posts to the handler.
     */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == getHandler().getLooper()) {
            runnable.run();
        } else {
            getHandler().post(runnable);
        }
    }

    /**
     * Always posts, after delayMs, even from the UI thread.
     */
    public static void runOnUIThread(Runnable runnable, long delayMs) {
        getHandler().postDelayed(runnable, Math.max(0, delayMs));
    }

    public static SharedPreferences getSharedPreferences() {
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * GDPR's restrictions apply: the device locale's country is in the EU or the EEA and the user
     * has not granted consent.
     */
    public static boolean fallUnderGDPR() {
        return GDPR_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.US))
                && getSharedPreferences().getInt(KEY_GDPR_CONSENT, 0) != 1;
    }

    /**
     * 1 granted, -1 revoked; 0 (never answered) is the stored default.
     */
    public static void setGDPRConsent(int consent) {
        getSharedPreferences().edit().putInt(KEY_GDPR_CONSENT, consent).apply();
    }

    /**
     * Consent must be asked in the GDPR region until the user has answered.
     */
    public static boolean needConsent() {
        return fallUnderGDPR() && getSharedPreferences().getInt(KEY_GDPR_CONSENT, 0) == 0;
    }

    /**
     * The game's view; the ad parent layout lies over it, in the same parent.
     */
    public static void setContentView(View view) {
        sContentView = view;
        if (sAdParentLayout != null) {
            removeView(sAdParentLayout);
            attachAdParentLayout();
        }
    }

    /**
     * A full-size layout over the content view (or over the activity's content when none was
     * set), made on first use.
     */
    public static RelativeLayout getAdParentLayout() {
        if (sAdParentLayout == null && sContext != null) {
            sAdParentLayout = new RelativeLayout(sContext);
            attachAdParentLayout();
        }
        return sAdParentLayout;
    }

    private static void attachAdParentLayout() {
        ViewGroup parent = null;
        if (sContentView != null && sContentView.getParent() instanceof ViewGroup) {
            parent = (ViewGroup) sContentView.getParent();
        } else if (sContext instanceof Activity) {
            parent = ((Activity) sContext).findViewById(android.R.id.content);
        }
        if (parent != null) {
            parent.addView(sAdParentLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public static void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * A JSON object shipped in the app's assets (the ad config, the device list), or null when it
     * is missing or not JSON.
     */
    public static JSONObject readAssetJson(String name) {
        try (InputStream in = sContext.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            DGAdLog.e("readAssetJson %s: %s", name, e);
            return null;
        }
    }
}
