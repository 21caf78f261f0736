package com.ixnotia.admediation.extent;

import android.os.Build;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The list of low-end device models, read from the asset dgs3_devices.json:
 * {"low_devices": ["<Build.MODEL>", ...]}. A low device gets the Min cache strategy.
 */
public class DGS3Devices {

    public interface DGS3DevicesListener {
        void onDevicesLoaded(DGS3Devices devices);
    }

    public static final String DEVICES_ASSET = "dgs3_devices.json";

    private static DGS3Devices sInstance = null;
    private static String sPackageName = null;

    private DGS3DevicesListener mListener = null;
    private final Set<String> mLowDevices = new HashSet<>();

    public static synchronized DGS3Devices getInstance() {
        if (sInstance == null) {
            sInstance = new DGS3Devices();
        }
        return sInstance;
    }

    /**
     * The package the list is for; by default the app's own.
     */
    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    public void setListener(DGS3DevicesListener listener) {
        mListener = listener;
    }

    /**
     * Reads the list; the listener hears of it even when the asset is missing (no low devices).
     */
    public void updateDevices() {
        String packageName = sPackageName != null ? sPackageName : DGAdUtils.getContext().getPackageName();
        JSONObject root = DGAdUtils.readAssetJson(DEVICES_ASSET);
        JSONArray models = root != null ? root.optJSONArray("low_devices") : null;
        mLowDevices.clear();
        for (int i = 0; models != null && i < models.length(); i++) {
            mLowDevices.add(models.optString(i).toLowerCase(Locale.US));
        }
        DGAdLog.d("updateDevices: %d low devices for %s", mLowDevices.size(), packageName);
        if (mListener != null) {
            mListener.onDevicesLoaded(this);
        }
    }

    /**
     * This device's model is on the list, in any case.
     */
    public boolean isLowDevice() {
        return Build.MODEL != null && mLowDevices.contains(Build.MODEL.toLowerCase(Locale.US));
    }
}
