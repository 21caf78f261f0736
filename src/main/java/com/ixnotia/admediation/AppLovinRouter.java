/*
 * Shares one AppLovin SDK instance and one interstitial cache, keyed by zone id, across all
 * callers. initSdk must run before any load, because loadNextAdForZoneIdentifier uses the stored
 * SDK instance. A load records the caller's listener for its zone and asks the SDK to load through
 * one shared router listener. That listener caches each received ad by its zone, forwards it to
 * that zone's caller, and on failure notifies every registered caller. Callers take a cached ad
 * with interstitialAdForZoneIdentifier, which removes it, and drop their listener with
 * removeListener.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppLovinRouter {
    /**
     * getAndSet lets only the first initSdk call do the setup; later calls, from any thread,
     * return at once.
     */
    private static AtomicBoolean sIsAppLovinInitialized = new AtomicBoolean(false);
    private static AppLovinSdk sApplovinSdk = null;
    /**
     * Holds one caller listener per zone, so a second load for the same zone replaces the earlier
     * listener.
     */
    private static Map<String, AppLovinAdLoadListener> sAlInterstitialAdLoadListeners = new HashMap<>();
    /**
     * Received ads waiting to be shown, at most one per zone; the router listener fills it and
     * interstitialAdForZoneIdentifier empties it.
     */
    private static final Map<String, AppLovinAd> sAlInterstitialAds = new HashMap<>();
    private static final AppLovinRouterAdLoadListener sAlInterstitialAdLoadListener = new AppLovinRouterAdLoadListener();

    public static void initSdk(Context context) {
        if (!sIsAppLovinInitialized.getAndSet(true)) {
            //set consent
            boolean hasUserConsent = !DGAdUtils.fallUnderGDPR();
            AppLovinSdk.initializeSdk(context);
            AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);

            //sdk instance
            sApplovinSdk = AppLovinSdk.getInstance(context);
        }
    }

    public static AppLovinSdk getSdk() {
        return sApplovinSdk;
    }

    public static boolean isInterstitialAdReady(String zoneIdentifier) {
        if (zoneIdentifier == null) return false;

        return sAlInterstitialAds.containsKey(zoneIdentifier);
    }

    public static AppLovinAd interstitialAdForZoneIdentifier(String zoneIdentifier) {
        // Takes the ad out of the cache, so a second call for the same zone returns null until a
        // new ad arrives.
        if (zoneIdentifier == null || !sAlInterstitialAds.containsKey(zoneIdentifier))
            return null;

        AppLovinAd ad = sAlInterstitialAds.get(zoneIdentifier);
        sAlInterstitialAds.remove(zoneIdentifier);
        return ad;
    }

    public static void loadNextAdForZoneIdentifier(String zoneIdentifier, Context context, AppLovinAdLoadListener appLovinAdLoadListener) {
        DGAdLog.d("Applovin: loadNextAdForZoneIdentifier:%s", zoneIdentifier);
        // A cached ad goes straight to the caller without a new request and stays in the cache;
        // this branch does not register the caller's listener.
        if (isInterstitialAdReady(zoneIdentifier)) {
            appLovinAdLoadListener.adReceived(sAlInterstitialAds.get(zoneIdentifier));
        } else {
            // Stored before the request so the router listener can find the caller by zone when
            // the SDK answers.
            sAlInterstitialAdLoadListeners.put(zoneIdentifier, appLovinAdLoadListener);
            sApplovinSdk.getAdService().loadNextAdForZoneId(zoneIdentifier, sAlInterstitialAdLoadListener);
        }
    }

    public static void removeListener(String zoneIdentifier) {
        if (zoneIdentifier == null) return;
        
        DGAdLog.d("Applovin: removeListener:%s", zoneIdentifier);
        if (sAlInterstitialAdLoadListeners.containsKey(zoneIdentifier)) {
            sAlInterstitialAdLoadListeners.remove(zoneIdentifier);
        } else {
            DGAdLog.d("removeListener not contains:%s", zoneIdentifier);
        }
    }

    /**
     * One callback shared by every zone's request; it routes results to the per-zone caller
     * listeners.
     */
    private static class AppLovinRouterAdLoadListener implements AppLovinAdLoadListener {

        private Map<String, AppLovinAdLoadListener> getListeners() {
            // Only the shared instance maps to the interstitial listeners; any other instance gets
            // null, and its callbacks log and return.
            if (this == sAlInterstitialAdLoadListener) {
                return sAlInterstitialAdLoadListeners;
            } else {
                return null;
            }
        }

        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            String zoneIdentifier = appLovinAd.getZoneId();
            DGAdLog.d("Applovin: adReceived:%s", zoneIdentifier);
            if (this == sAlInterstitialAdLoadListener) {
                // The ad is cached before the caller hears of it, so the caller can fetch it at
                // once with interstitialAdForZoneIdentifier.
                sAlInterstitialAds.put(zoneIdentifier, appLovinAd);
            }
            Map<String, AppLovinAdLoadListener> al_dic = getListeners();
            if (null == al_dic) {
                DGAdLog.e("AppLovinRouterAdLoadListener:null == listeners");
                return;
            }

            if (al_dic.containsKey(zoneIdentifier)) {
                AppLovinAdLoadListener listener = al_dic.get(zoneIdentifier);

                if (listener != null) {
                    DGAdLog.d("Applovin: adReceived:%s ok", zoneIdentifier);
                    listener.adReceived(appLovinAd);
                }
            }
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            DGAdLog.d("Applovin: failedToReceiveAd:%d", errorCode);
            Map<String, AppLovinAdLoadListener> al_dic = getListeners();
            if (null == al_dic) {
                DGAdLog.e("AppLovinRouterAdLoadListener:null == listeners");
                return;
            }

            // The failure callback carries no zone, so every registered caller is told. The
            // listeners are copied first, so a caller that calls removeListener inside its
            // callback does not change the map while it is being iterated.
            ArrayList<AppLovinAdLoadListener> listeners = new ArrayList<AppLovinAdLoadListener>();
            for (Map.Entry<String, AppLovinAdLoadListener> entry : al_dic.entrySet()) {
                listeners.add(entry.getValue());
            }

            for (int i = 0; i < listeners.size(); i++) {
                DGAdLog.d("Applovin: failedToReceiveAd:%d ok", errorCode);
                listeners.get(i).failedToReceiveAd(errorCode);
            }
        }
    }

    /**
     * 204 maps to NETWORK_NO_FILL, -1009 to NO_CONNECTION and -1001 to NETWORK_TIMEOUT; -1 and
     * every other code map to UNSPECIFIED.
     */
    public static DGAdErrorCode getErrorCode(int applovinCode) {
        if (applovinCode == 204) {
            return DGAdErrorCode.NETWORK_NO_FILL;
        } else if (applovinCode == -1) {
            return DGAdErrorCode.UNSPECIFIED;
        } else if (applovinCode == -1009) {
            return DGAdErrorCode.NO_CONNECTION;
        } else if (applovinCode == -1001) {
            return DGAdErrorCode.NETWORK_TIMEOUT;
        } else {
            return DGAdErrorCode.UNSPECIFIED;
        }
    }
}
