package com.ixnotia.admediation.type;

/**
 * Where clicked ad links open: the in-app browser or the device's own.
 */
public enum DGAdBrowserAgent {
    IN_APP,
    NATIVE
}
