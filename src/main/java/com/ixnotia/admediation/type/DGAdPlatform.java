package com.ixnotia.admediation.type;

/**
 * Ad networks. Each one is a bit, so a set of platforms is a mask; Unknown is in none.
 */
public enum DGAdPlatform {
    Unknown(0),
    AppLovin(1),
    Facebook(1 << 1),
    Adsense(1 << 2),
    IronSource2(1 << 3);

    private final long mValue;

    DGAdPlatform(long value) {
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }

    /**
     * True when the mask holds this platform's bit.
     */
    public boolean isPlatformHit(long mask) {
        return (mask & mValue) != 0;
    }
}
