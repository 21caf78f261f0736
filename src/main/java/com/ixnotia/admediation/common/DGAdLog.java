/*
 * Static wrappers over android.util.Log that write debug, error and verbose messages under the tag
 * DGAd, formatting each one first with String.format in the US locale.
 */
package com.ixnotia.admediation.common;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * printf-style logging under one tag.
 */
public final class DGAdLog {
    private static final String TAG = "DGAd";

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    /**
     * A format that does not fit its arguments is logged as written.
     */
    private static String format(String format, Object... args) {
        // Without arguments the text is logged unformatted, so a literal percent sign in a plain
        // message neither throws nor gets altered.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
