package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdCacheGroupGrade;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A placement's "bidding" block: {"platforms": [bid platform ids], "floors": {"High": 3.0,
 * "Middle": 1.0, "Low": 0.2}}. A bid's grade is the best one whose floor its price reaches.
 */
public class DGAdBidConfig {
    private final ArrayList<String> mPlatforms = new ArrayList<>();
    private JSONObject mFloors;

    public static DGAdBidConfig build(JSONObject data) {
        DGAdBidConfig config = new DGAdBidConfig();
        JSONArray platforms = data.optJSONArray("platforms");
        for (int i = 0; platforms != null && i < platforms.length(); i++) {
            config.mPlatforms.add(platforms.optString(i));
        }
        JSONObject floors = data.optJSONObject("floors");
        config.mFloors = floors != null ? floors : new JSONObject();
        return config;
    }

    public ArrayList<String> getPlatforms() {
        return mPlatforms;
    }

    /**
     * High, Middle or Low by floor; null when the price reaches no floor.
     */
    public DGAdCacheGroupGrade getGrade(double price) {
        DGAdCacheGroupGrade[] grades = {DGAdCacheGroupGrade.High, DGAdCacheGroupGrade.Middle, DGAdCacheGroupGrade.Low};
        for (DGAdCacheGroupGrade grade : grades) {
            if (mFloors.has(grade.name()) && price >= mFloors.optDouble(grade.name())) {
                return grade;
            }
        }
        return null;
    }
}
