package com.ixnotia.admediation.type;

/**
 * Min (low devices): placements share one request manager. Max: each has its own.
 */
public enum DGAdCacheStrategy {
    Min,
    Max
}
