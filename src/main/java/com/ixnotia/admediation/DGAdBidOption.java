package com.ixnotia.admediation;

import org.json.JSONObject;

/**
 * Bid timing and rules from the option's "bid" block: {"interval", "delay", "break_interval",
 * "filled_interval" (ms), "lose_pr" (percent), "up_middle_percent", "up_low_percent" (fractions,
 * 0.2 = 20% premium)}.
 */
public class DGAdBidOption {
    private JSONObject mData;

    public static DGAdBidOption build(JSONObject data) {
        DGAdBidOption option = new DGAdBidOption();
        option.mData = data != null ? data : new JSONObject();
        return option;
    }

    /**
     * Time between two bids.
     */
    public long getInterval() {
        return mData.optLong("interval", 10000);
    }

    /**
     * Delay before the first bid.
     */
    public long getDelay() {
        return mData.optLong("delay", 0);
    }

    /**
     * Chance, in percent, that a Low bid loses at once.
     */
    public int getLosePR() {
        return mData.optInt("lose_pr", 0);
    }

    public float getUpMiddlePercent() {
        return (float) mData.optDouble("up_middle_percent", 0);
    }

    public float getUpLowPercent() {
        return (float) mData.optDouble("up_low_percent", 0);
    }

    /**
     * Backoff step after each failed bid.
     */
    public long getBreakInterval() {
        return mData.optLong("break_interval", 5000);
    }

    /**
     * Added to the interval once a won bid's ad has filled.
     */
    public long getFilledInterval() {
        return mData.optLong("filled_interval", 0);
    }
}
