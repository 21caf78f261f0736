package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The ad config, read from the asset dgad_config.json:
 * {"placements": {"<placement>": <placement data, see DGAdPlacementData>, ...}}.
 * The static id rules below say what placement and platform ids mean.
 */
public class DGAdConfig {

    public interface DGAdConfigListener {
        void onConfigLoaded(DGAdConfig config);
    }

    public static final String CONFIG_ASSET = "dgad_config.json";

    private static DGAdConfig sInstance = null;
    private static String sPackageName = null;

    private DGAdCacheStrategy mStrategy = DGAdCacheStrategy.Max;
    private JSONObject mPlacements = new JSONObject();

    public static synchronized DGAdConfig getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdConfig();
        }
        return sInstance;
    }

    /**
     * The package the config is for; by default the app's own.
     */
    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    /**
     * A placement name up to its first '_' names its type in any case: "interstitial",
     * "Interstitial_level" -> Interstitial; anything else is Unknown.
     */
    public static DGAdType getAdType(String placement) {
        return byHead(DGAdType.values(), placement, DGAdType.Unknown);
    }

    /**
     * A platform id up to its first '_' names its network in any case: "applovin_high" ->
     * AppLovin, "facebook_bid" -> Facebook; anything else is Unknown.
     */
    public static DGAdPlatform getAdPlatform(String platformId) {
        return byHead(DGAdPlatform.values(), platformId, DGAdPlatform.Unknown);
    }

    private static <E extends Enum<E>> E byHead(E[] values, String id, E unknown) {
        if (id == null) {
            return unknown;
        }
        int cut = id.indexOf('_');
        String head = cut < 0 ? id : id.substring(0, cut);
        for (E value : values) {
            if (value != unknown && value.name().equalsIgnoreCase(head)) {
                return value;
            }
        }
        return unknown;
    }

    /**
     * The key under which a platform's info holds its SDK placement id; null for Unknown.
     */
    public static String getSdkPlacmentKey(DGAdPlatform platform) {
        switch (platform) {
            case AppLovin:
                return "zone_id";
            case Facebook:
                return "placement_id";
            case Adsense:
                return "ad_unit_id";
            case IronSource2:
                return "instance_id";
            default:
                return null;
        }
    }

    /**
     * Only full-screen types have a subs (third-party) block.
     */
    public static boolean isSubsSupports(DGAdType adType) {
        return DGAdType.Interstitial == adType || DGAdType.RewardedVideo == adType;
    }

    public DGAdCacheStrategy getStrategy() {
        return mStrategy;
    }

    public void setStrategy(DGAdCacheStrategy strategy) {
        mStrategy = strategy;
    }

    /**
     * Placement names in config order.
     */
    public String[] getPlacements() {
        ArrayList<String> names = new ArrayList<>();
        for (Iterator<String> it = mPlacements.keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        return names.toArray(new String[0]);
    }

    public JSONObject getPlacementData(String placement) {
        return mPlacements.optJSONObject(placement);
    }

    public JSONObject getPlatforms(String placement) {
        JSONObject data = getPlacementData(placement);
        return data != null ? data.optJSONObject("platforms") : null;
    }

    /**
     * A number from the placement's "option" block; 0 when missing.
     */
    public long getPlacementOptionNumber(String placement, String key) {
        JSONObject data = getPlacementData(placement);
        JSONObject option = data != null ? data.optJSONObject("option") : null;
        return option != null ? option.optLong(key, 0) : 0;
    }

    /**
     * Reads the config asset; the listener hears only of a config that was read.
     */
    public void updateConfig(DGAdConfigListener listener) {
        String packageName = sPackageName != null ? sPackageName : DGAdUtils.getContext().getPackageName();
        JSONObject root = DGAdUtils.readAssetJson(CONFIG_ASSET);
        JSONObject placements = root != null ? root.optJSONObject("placements") : null;
        if (placements == null) {
            DGAdLog.e("updateConfig: no placements for %s", packageName);
            return;
        }
        mPlacements = placements;
        DGAdLog.d("updateConfig: %d placements for %s", placements.length(), packageName);
        if (listener != null) {
            listener.onConfigLoaded(this);
        }
    }
}
