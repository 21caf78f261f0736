/*
 * Stand-in for the ad formats of Facebook Audience Network's bidding service (BiddingKit), in
 * stubs/: see FacebookBidder.
 */
package com.facebook.biddingkit.facebook.bidder;

public enum FacebookAdBidFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED_VIDEO,
    NATIVE
}
