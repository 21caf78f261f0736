package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One placement's data (or its "subs" block, which has the same shape):
 * {"countries": [...], "platforms": {"<platform id>": {"<sdk id key>": "...", "price": 1.0}},
 *  "strategies": [<DGAdStrategy>...], "option": <DGAdPlacementOption>, "bidding": <DGAdBidConfig>}.
 * The sdk id key of a platform id is DGAdConfig.getSdkPlacmentKey of its platform.
 */
public class DGAdPlacementData {
    private DGAdType mAdType;
    private boolean mSubs;
    private JSONObject mPlatforms;
    private DGAdStrategy[] mStrategies;
    private DGAdPlacementOption mOption;
    private DGAdBidConfig mBidConfig;
    private String[] mCountries;

    public static DGAdPlacementData build(JSONObject data, DGAdType adType, boolean subs) {
        DGAdPlacementData placementData = new DGAdPlacementData();
        placementData.mAdType = adType;
        placementData.mSubs = subs;
        JSONObject platforms = data.optJSONObject("platforms");
        placementData.mPlatforms = platforms != null ? platforms : new JSONObject();
        JSONArray strategies = data.optJSONArray("strategies");
        if (strategies != null) {
            placementData.mStrategies = new DGAdStrategy[strategies.length()];
            for (int i = 0; i < strategies.length(); i++) {
                placementData.mStrategies[i] = DGAdStrategy.build(strategies.optJSONObject(i));
            }
        }
        placementData.mOption = DGAdPlacementOption.build(data.optJSONObject("option"));
        JSONObject bidding = data.optJSONObject("bidding");
        if (bidding != null) {
            placementData.mBidConfig = DGAdBidConfig.build(bidding);
        }
        JSONArray countries = data.optJSONArray("countries");
        placementData.mCountries = new String[countries != null ? countries.length() : 0];
        for (int i = 0; i < placementData.mCountries.length; i++) {
            placementData.mCountries[i] = countries.optString(i);
        }
        return placementData;
    }

    /**
     * Null when the data has no "strategies".
     */
    public DGAdStrategy[] getStrategies() {
        return mStrategies;
    }

    public JSONObject getPlatforms() {
        return mPlatforms;
    }

    /**
     * A new map of the platform's fields on each call (adapters add their own, as "bid_payload"),
     * or null for an unknown platform id.
     */
    public Map<String, Object> getPlatformInfo(String platformId) {
        JSONObject platform = mPlatforms.optJSONObject(platformId);
        if (platform == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        for (Iterator<String> it = platform.keys(); it.hasNext(); ) {
            String key = it.next();
            info.put(key, platform.opt(key));
        }
        return info;
    }

    /**
     * The platform's SDK placement id, or null.
     */
    public String getSdkId(String platformId) {
        JSONObject platform = mPlatforms.optJSONObject(platformId);
        String key = DGAdConfig.getSdkPlacmentKey(DGAdConfig.getAdPlatform(platformId));
        if (platform == null || key == null || !platform.has(key)) {
            return null;
        }
        return platform.optString(key);
    }

    /**
     * The platform id whose SDK placement id this is, or null.
     */
    public String getPlatformId(String sdkId) {
        if (sdkId == null) {
            return null;
        }
        for (Iterator<String> it = mPlatforms.keys(); it.hasNext(); ) {
            String platformId = it.next();
            if (sdkId.equals(getSdkId(platformId))) {
                return platformId;
            }
        }
        return null;
    }

    /**
     * The configured price of the platform; 0 when none.
     */
    public double getPrice(String platformId) {
        JSONObject platform = mPlatforms.optJSONObject(platformId);
        return platform != null ? platform.optDouble("price", 0) : 0;
    }

    public boolean contains(String platformId) {
        return platformId != null && mPlatforms.has(platformId);
    }

    public boolean isSubs() {
        return mSubs;
    }

    /**
     * True when a "bidding" block names at least one platform.
     */
    public boolean hasBidding() {
        return mBidConfig != null && !mBidConfig.getPlatforms().isEmpty();
    }

    /**
     * Null without a "bidding" block.
     */
    public DGAdBidConfig getBidConfig() {
        return mBidConfig;
    }

    public DGAdPlacementOption getOption() {
        return mOption;
    }

    public String[] getCountries() {
        return mCountries;
    }
}
