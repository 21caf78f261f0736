package com.ixnotia.admediation;

/**
 * A network's answer to a bid request: its price, currency and the payload that loads the ad.
 */
public class DGAdBid {
    private final double mPrice;
    private final String mCurrency;
    private final String mPayload;

    public DGAdBid(double price, String currency, String payload) {
        mPrice = price;
        mCurrency = currency;
        mPayload = payload;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPayload() {
        return mPayload;
    }
}
