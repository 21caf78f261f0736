/*
 * Sends fire-and-forget HTTP GETs on a single background thread. uploadRemotePushToken builds a
 * URL from the stats meta-data and the token, then hands it to forwardHttpGet. Requests run one at
 * a time, in the order they were submitted. The response body is discarded, and any I/O failure is
 * only logged.
 */
package com.degoo.diguogameshow;

import android.text.TextUtils;
import android.util.Log;

import com.dralerix.melteno.template.Utils;
import com.ixnotia.admediation.common.DGAdUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stats requests, sent on a background thread. The stats server is the app's meta-data
 * "com.melteno.sta.url"; without it nothing is uploaded.
 */
public final class MeltenoSta {
    private static final String TAG = "MeltenoSta";
    private static final String kMetaDataStaUrl = "com.melteno.sta.url";
    /**
     * A single worker, so GETs go out one after another in submission order; the executor's
     * default thread is non-daemon and outlives each call.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void forwardHttpGet(final String url) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // A malformed URL throws MalformedURLException, which is an IOException, so it
                    // is logged below like a network error.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    String userAgent = FGHelper.getUserAgent();
                    if (userAgent != null) {
                        connection.setRequestProperty("User-Agent", userAgent);
                    }
                    // A non-success HTTP status makes getInputStream throw, so such responses also
                    // end in the log.
                    InputStream input = connection.getInputStream();
                    // Reads the body to its end and drops it; only the request itself matters.
                    while (input.read() != -1) {
                    }
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "forwardHttpGet " + url, e);
                } finally {
                    // connection stays null if URL parsing failed, hence the check before
                    // disconnecting.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    public static void uploadRemotePushToken(String token) {
        String staUrl = DGAdUtils.getMetaData(Utils.getContext(), kMetaDataStaUrl);
        // TextUtils.isEmpty is true for null as well as for "", so a missing setting or a missing
        // token sends nothing.
        if (TextUtils.isEmpty(staUrl) || TextUtils.isEmpty(token)) {
            return;
        }
        try {
            forwardHttpGet(staUrl + (staUrl.contains("?") ? "&" : "?") + "push_token=" + URLEncoder.encode(token, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "uploadRemotePushToken", e);
        }
    }
}
