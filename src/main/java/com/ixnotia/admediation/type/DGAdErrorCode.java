package com.ixnotia.admediation.type;

/**
 * Network-neutral load and play errors (ConvertError maps each network's codes onto these).
 */
public enum DGAdErrorCode {
    INTERNAL_ERROR,
    ADAPTER_CONFIGURATION_ERROR,
    NETWORK_INVALID_STATE,
    NO_FILL,
    UNSPECIFIED,
    SERVER_ERROR,
    LOAD_TOO_FREQUENTLY_ERROR,
    NO_CONNECTION,
    NETWORK_NO_FILL,
    VIDEO_NOT_AVAILABLE,
    VIDEO_PLAYBACK_ERROR,
    NETWORK_TIMEOUT,
    ADAPTER_NOT_FOUND
}
