package com.ixnotia.admediation.type;

/**
 * Horizontal anchor of a banner.
 */
public enum DGAdAnchor {
    Left,
    Center,
    Right
}
