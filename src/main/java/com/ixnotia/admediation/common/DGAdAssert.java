/*
 * Static precondition checks: a null argument throws NullPointerException, a false condition
 * throws IllegalStateException with the caller's message, and checkUiThread builds on checkState
 * by comparing the current looper with the main looper.
 */
package com.ixnotia.admediation.common;

import android.os.Looper;

/**
 * Preconditions: each failed check throws.
 */
public final class DGAdAssert {

    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException("DGAdAssert: null");
        }
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkUiThread() {
        checkState(Looper.myLooper() == Looper.getMainLooper(), "must run on the UI thread");
    }
}
