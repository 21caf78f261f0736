/*
 * Stand-in for a bid of Facebook Audience Network's bidding service (BiddingKit), in stubs/:
 * see FacebookBidder. Only the members the Facebook bid custom event calls.
 */
package com.facebook.biddingkit.facebook.bidder;

public class FacebookBid {
    private final double mPrice;
    private final String mCurrency;
    private final String mPayload;

    FacebookBid(double price, String currency, String payload) {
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

    /**
     * What Audience Network loads the won ad from.
     */
    public String getPayload() {
        return mPayload;
    }
}
