package com.ixnotia.admediation;

import org.json.JSONObject;

/**
 * A placement's "option" block: {"refresh_time" (s), "launch_delay", "schedual_interval" (ms),
 * "subs_limit_secs", "subs_max_presents", "bid": <DGAdBidOption>}.
 */
public class DGAdPlacementOption {
    private JSONObject mData;
    private DGAdBidOption mBidOption;

    public static DGAdPlacementOption build(JSONObject data) {
        DGAdPlacementOption option = new DGAdPlacementOption();
        option.mData = data != null ? data : new JSONObject();
        option.mBidOption = DGAdBidOption.build(option.mData.optJSONObject("bid"));
        return option;
    }

    public DGAdBidOption getBidOption() {
        return mBidOption;
    }

    /**
     * The banner refresh period in ms ("refresh_time" is in seconds); 0 = no refresh.
     */
    public long getRefreshInterval() {
        return mData.optLong("refresh_time", 0) * 1000;
    }

    /**
     * How long the request manager waits after launch before its first send, in ms.
     */
    public long getLaunchDelay() {
        return mData.optLong("launch_delay", 0);
    }

    /**
     * The request manager's tick in ms: one queued request is sent per tick.
     */
    public long getSchedualInterval() {
        return mData.optLong("schedual_interval", 1000);
    }

    /**
     * The length of a subs present window, in seconds.
     */
    public long getSubsLimitSecs() {
        return mData.optLong("subs_limit_secs", 0);
    }

    /**
     * How many subs ads may be presented in one window.
     */
    public int getSubsMaxPresents() {
        return mData.optInt("subs_max_presents", 0);
    }
}
