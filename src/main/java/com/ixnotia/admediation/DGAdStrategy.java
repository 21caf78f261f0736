/*
 * Turns one strategy object into fixed fields, filling each absent key with its default, so
 * callers read plain numbers and never touch the JSON. Only the saturation can change after build.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdCacheGroupGrade;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One waterfall group of a placement: {"grade": "High|Middle|Low", "platforms": [platform ids in
 * order], "start_interval", "request_interval", "round_interval" (ms), "delay_multiple"
 * (thousandths), "saturation" (max cached, 0 = every platform), "frozen_ms", "frozen_req_nums"}.
 */
public class DGAdStrategy {
    private ArrayList<String> mPlatforms = new ArrayList<>();
    private DGAdCacheGroupGrade mGrade = DGAdCacheGroupGrade.Default;
    private long mStartInterval;
    private long mRequestInterval;
    private long mRoundInterval;
    private long mDelayMultiple;
    private long mSaturation;
    private long mFrozenMs;
    private long mFrozenReqNums;

    public static DGAdStrategy build(JSONObject data) {
        DGAdStrategy strategy = new DGAdStrategy();
        // A null object yields an empty strategy: no platforms, the Default grade, and every
        // interval zero. A present object without those keys gets the 1000 and 10000 ms defaults
        // instead.
        if (data == null) {
            return strategy;
        }
        JSONArray platforms = data.optJSONArray("platforms");
        for (int i = 0; platforms != null && i < platforms.length(); i++) {
            strategy.mPlatforms.add(platforms.optString(i));
        }
        // Grade names match in any case. A missing or unmatched "grade" keeps Default.
        for (DGAdCacheGroupGrade grade : DGAdCacheGroupGrade.values()) {
            if (grade.name().equalsIgnoreCase(data.optString("grade"))) {
                strategy.mGrade = grade;
            }
        }
        strategy.mStartInterval = data.optLong("start_interval", 0);
        // Without these keys, requests are one second apart and rounds ten seconds apart.
        strategy.mRequestInterval = data.optLong("request_interval", 1000);
        strategy.mRoundInterval = data.optLong("round_interval", 10000);
        strategy.mDelayMultiple = data.optLong("delay_multiple", 0);
        strategy.mSaturation = data.optLong("saturation", 0);
        strategy.mFrozenMs = data.optLong("frozen_ms", 0);
        strategy.mFrozenReqNums = data.optLong("frozen_req_nums", 0);
        return strategy;
    }

    /**
     * Returns the list itself, so a caller that changes it changes this strategy's platform order.
     */
    public ArrayList<String> getPlatforms() {
        return mPlatforms;
    }

    public DGAdCacheGroupGrade getGrade() {
        return mGrade;
    }

    /**
     * True when the grade mask holds this strategy's grade.
     */
    public boolean isInGrade(long grades) {
        // A bitwise test, so a mask combining several grade values matches a strategy of any of
        // them. A grade whose value is zero never matches.
        return (grades & mGrade.getValue()) != 0;
    }

    public long getStartInterval() {
        return mStartInterval;
    }

    public long getRequestInterval() {
        return mRequestInterval;
    }

    public long getRoundInterval() {
        return mRoundInterval;
    }

    public long getDelayMultiple() {
        return mDelayMultiple;
    }

    public long getSaturation() {
        return mSaturation;
    }

    /**
     * Replaces the configured cap after build.
     */
    public void setSaturation(long saturation) {
        mSaturation = saturation;
    }

    public long getFrozenMs() {
        return mFrozenMs;
    }

    public long getFrozenReqNums() {
        return mFrozenReqNums;
    }
}
