package com.ixnotia.admediation.common;

import android.net.NetworkInfo;

public interface DGAdNetworkListener {
    /**
     * networkInfo is the active network after the change, or null when there is none.
     */
    void onNetworkStatusDidChange(NetworkInfo networkInfo);
}
