package com.ixnotia.admediation;

public interface DGAdEventListener {
    /**
     * True when a placement took the loaded ad into its cache.
     */
    boolean onAdDidLoadEvent(DGAdEvent event);
}
