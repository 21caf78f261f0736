/*
 * Asks Facebook's bidding kit for a bid on one placement and hands it to the listener as a DGAdBid
 * of price, currency and payload. loadBid builds the bidder and keeps it, so a later notifyWin or
 * notifyLoss reaches that same bidder. Called before any loadBid, both do nothing.
 */
package com.ixnotia.admediation.event;

import android.content.Context;

import com.facebook.biddingkit.facebook.bidder.FacebookAdBidFormat;
import com.facebook.biddingkit.facebook.bidder.FacebookBid;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.ixnotia.admediation.DGAdBid;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * Bids through Facebook Audience Network for the placement id in info, at the placement's
 * configured "price". The won bid's payload loads the ad.
 */
public class DGAdFacebookBidCustomEvent extends DGAdBidCustomEvent {
    private FacebookBidder mBidder = null;

    @Override
    public void loadBid(Context context, DGAdType adType, final Listener listener, Map<String, Object> info) {
        String placementId = (String) info.get(DGAdConfig.getSdkPlacmentKey(DGAdPlatform.Facebook));
        // A price that is missing or not a Number goes to the bidder as 0; an Integer 2 becomes
        // 2.0.
        Object price = info.get("price");
        // Each call replaces the kept bidder, so an outcome reported afterwards goes to the newest
        // one.
        mBidder = new FacebookBidder(placementId, format(adType),
                price instanceof Number ? ((Number) price).doubleValue() : 0);
        mBidder.requestBid(new FacebookBidder.BidListener() {
            @Override
            public void onBidReceived(FacebookBid bid) {
                listener.handleBidResponse(new DGAdBid(bid.getPrice(), bid.getCurrency(), bid.getPayload()));
            }

            @Override
            public void onBidFailed(String error) {
                // The bidder's error text is passed on unchanged.
                listener.handleBidResponseFailure(error);
            }
        });
    }

    /**
     * Every banner type maps to BANNER; Native, Unknown and any other type fall through to NATIVE.
     */
    private static FacebookAdBidFormat format(DGAdType adType) {
        if (adType.isBanner()) {
            return FacebookAdBidFormat.BANNER;
        } else if (DGAdType.Interstitial == adType) {
            return FacebookAdBidFormat.INTERSTITIAL;
        } else if (DGAdType.RewardedVideo == adType) {
            return FacebookAdBidFormat.REWARDED_VIDEO;
        }
        return FacebookAdBidFormat.NATIVE;
    }

    @Override
    public void notifyWin() {
        if (mBidder != null) {
            mBidder.notifyWinner();
        }
    }

    @Override
    public void notifyLoss() {
        if (mBidder != null) {
            mBidder.notifyLoss();
        }
    }
}
