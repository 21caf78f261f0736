/*
 * A lazily created singleton that holds the application context, a listener list and, while
 * monitoring, one connectivity broadcast receiver. startMonitoring registers the receiver, and
 * each connectivity broadcast reads the current active network and passes it to every listener.
 * stopMonitoring unregisters the receiver, so the two calls pair up. Listeners stay registered
 * once added.
 */
package com.ixnotia.admediation.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Watches connectivity broadcasts while monitoring and tells each registered listener the active
 * network after every change.
 */
public class DGAdNetwork {
    private static DGAdNetwork sInstance = null;

    private final Context mContext;
    private final ArrayList<DGAdNetworkListener> mListeners = new ArrayList<>();
    private BroadcastReceiver mReceiver = null;

    private DGAdNetwork(Context context) {
        // The application context is kept, so the singleton does not hold on to the first caller's
        // activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; the context argument of later calls is ignored.
     */
    public static synchronized DGAdNetwork getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DGAdNetwork(context);
        }
        return sInstance;
    }

    /**
     * A listener already registered is not added twice.
     */
    public void registerListener(DGAdNetworkListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Does nothing while already monitoring.
     */
    public void startMonitoring() {
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = getNetworkInfo();
                // Iterating over a copy lets a listener register another listener during the
                // callback without a ConcurrentModificationException.
                for (DGAdNetworkListener listener : new ArrayList<>(mListeners)) {
                    listener.onNetworkStatusDidChange(networkInfo);
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stopMonitoring() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Cleared so that a later startMonitoring registers a fresh receiver.
            mReceiver = null;
        }
    }

    /**
     * The active network, or null when there is none.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
