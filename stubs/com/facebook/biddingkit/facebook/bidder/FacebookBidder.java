/*
 * Stand-in for Facebook Audience Network's bidding service (BiddingKit's Facebook bidder), in
 * stubs/: the real one asks Facebook's servers for a bid. Only the members the ad mediation's
 * Facebook bid custom event calls. This one runs the auction here: it bids on a non-empty
 * placement at the price its request names for that placement, answering on the main thread.
 */
package com.facebook.biddingkit.facebook.bidder;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class FacebookBidder {
    private static final String TAG = "FacebookBidder";

    public interface BidListener {
        void onBidReceived(FacebookBid bid);

        void onBidFailed(String error);
    }

    private final String mPlacementId;
    private final FacebookAdBidFormat mFormat;
    private final double mPrice;
    private FacebookBid mBid = null;
    private String mOutcome = null;

    /**
     * price: what the placement is worth to the app, which this auction bids.
     */
    public FacebookBidder(String placementId, FacebookAdBidFormat format, double price) {
        mPlacementId = placementId;
        mFormat = format;
        mPrice = price;
    }

    /**
     * Answers once, on the main thread: a bid whose payload loads the ad, or the reason for none.
     */
    public void requestBid(final BidListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mPlacementId == null || mPlacementId.isEmpty()) {
                    listener.onBidFailed("invalid placement id");
                } else if (mPrice <= 0) {
                    listener.onBidFailed("no bid");
                } else {
                    mBid = new FacebookBid(mPrice, "USD", payload());
                    listener.onBidReceived(mBid);
                }
            }
        });
    }

    private String payload() {
        try {
            return new JSONObject()
                    .put("placement_id", mPlacementId)
                    .put("format", mFormat.name())
                    .put("bid_id", UUID.randomUUID().toString())
                    .put("price", mPrice)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void notifyWinner() {
        notifyOutcome("win");
    }

    public void notifyLoss() {
        notifyOutcome("loss");
    }

    /**
     * The auction's outcome is reported once per bid.
     */
    private void notifyOutcome(String outcome) {
        if (mBid == null || mOutcome != null) {
            Log.e(TAG, "notify " + outcome + ": no open bid on " + mPlacementId);
            return;
        }
        mOutcome = outcome;
        Log.d(TAG, outcome + ": " + mPlacementId + " " + mBid.getPrice() + " " + mBid.getCurrency());
    }
}
