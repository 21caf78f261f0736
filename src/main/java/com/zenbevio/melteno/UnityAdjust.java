/*
 * Bridges game-side calls to the Adjust SDK. It reports events (plain, with revenue, or with
 * callback parameters decoded from a JSON string) and exposes the current attribution as JSON, as
 * a network string or as an organic/non-organic verdict. It also fires tracking URLs by filling
 * placeholders in a template with the caller's tracker values and device ids, then forwarding an
 * HTTP GET. Event and URL calls are posted to the handler from Utils.getHandler() instead of
 * running inside the calling method. onCreate reads a configured event token and reports it only
 * until a saved preferences flag marks it as sent.
 */
package com.zenbevio.melteno;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.dralerix.melteno.template.DDJni;
import com.dralerix.melteno.template.Utils;
import com.degoo.diguogameshow.MeltenoSta;
import com.degoo.diguogameshow.FGHelper;
import com.ixnotia.admediation.common.DGAdUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;


public class UnityAdjust {

    /**
     * Query-key names. translateTrackUrl fills a placeholder only when the URL also contains the
     * matching key, so {gaid} is left untouched in a URL that has no gps_adid.
     */
    public static final String k_idfa = "idfa";
    public static final String k_idfv = "idfv";
    public static final String k_gaid = "gps_adid";
    public static final String k_andid = "android_id";
    public static final String k_campaign = "campaign";
    public static final String k_adgroup = "adgroup";
    public static final String k_creative = "creative";
    /**
     * Name of the private SharedPreferences file that holds the install-sent flag; it is used only
     * as an opaque file name.
     */
    public static final String k_prefercens = "4f47de3cb79fa82c87e49ef127404eb1";

    /**
     * Template whose brace placeholders match the v_ constants below; pass it, or clickTrackUrl,
     * as the origin to translateTrackUrl or adjustTrackUrl.
     */
    public static final String impressionTrackUrl = "https://view.adjust.com/impression/{tracker}?campaign={campaign_macro}&adgroup={adgroup}&creative={creative}&idfa={idfa}&idfv={idfv}&gps_adid={gaid}&android_id={andid}";
    public static final String clickTrackUrl = "https://app.adjust.com/{tracker}?campaign={campaign_macro}&adgroup={adgroup}&creative={creative}&idfa={idfa}&idfv={idfv}&gps_adid={gaid}&android_id={andid}";

    /**
     * Used twice: as the metadata name that holds the install event token, and as the preferences
     * key of the sent flag.
     */
    public static final String k_event_adjust_install = "com.melteno.adjust.event.adjust_install";

    // Returns null when neither the advertising id nor the SSAID is available.
    public static String translateTrackUrl(String origin, String tracker, String campaign_macro, String adgroup, String creative) {

        // Each step uses String.replace, so every occurrence of a placeholder is replaced, and a
        // null argument leaves its placeholder in the URL. Example: tracker t1, campaign_macro c1,
        // advertising id A and an empty SSAID turn {tracker} into t1, {campaign_macro} into c1 and
        // {gaid} into A, while {idfa}, {idfv} and {andid} become the text null.
        String origin_url = origin;

        final String aaid = Utils.getPlayAdId();
        final String ssaid = FGHelper.getSSAID(Utils.getActivity());

        // At least one device id must be non-empty. Otherwise nothing is filled, and the null
        // result tells adjustTrackUrl to skip the request.
        if ((aaid != null && !aaid.isEmpty()) || (ssaid != null && !ssaid.isEmpty())) {

            if (tracker != null && origin_url.contains("{tracker}")) {
                origin_url = origin_url.replace("{tracker}", tracker);
            }

            // For campaign, adgroup and creative the key name is already part of the placeholder,
            // so the key check adds no further condition.
            if (campaign_macro != null && (origin_url.contains(k_campaign) && origin_url.contains(v_campaign))) {
                origin_url = origin_url.replace(v_campaign, campaign_macro);
            }
            if (adgroup != null && (origin_url.contains(k_adgroup) && origin_url.contains(v_adgroup))) {
                origin_url = origin_url.replace(v_adgroup, adgroup);
            }
            if (creative != null && (origin_url.contains(k_creative) && origin_url.contains(v_creative))) {
                origin_url = origin_url.replace(v_creative, creative);
            }
            // The idfa and idfv slots are always written as the literal text null here.
            if (origin_url.contains(k_idfa) && origin_url.contains(v_idfa)) {
                origin_url = origin_url.replace(v_idfa, "null");
            }
            if (origin_url.contains(k_idfv) && origin_url.contains(v_idfv)) {
                origin_url = origin_url.replace(v_idfv, "null");
            }

            if (origin_url.contains(k_gaid) && origin_url.contains(v_gaid)) {
                if (aaid != null && !aaid.isEmpty()) {
                    origin_url = origin_url.replace(v_gaid, aaid);
                } else {
                    origin_url = origin_url.replace(v_gaid, "null");
                }
            }
            if (origin_url.contains(k_andid) && origin_url.contains(v_andid)) {
                if (ssaid != null && !ssaid.isEmpty()) {
                    origin_url = origin_url.replace(v_andid, ssaid);
                } else {
                    origin_url = origin_url.replace(v_andid, "null");
                }
            }
        } else {
            return null;
        }

        return origin_url;
    }

    public final static String v_idfa = "{idfa}";
    public final static String v_idfv = "{idfv}";
    public final static String v_gaid = "{gaid}";
    public final static String v_andid = "{andid}";
    public final static String v_campaign = "{campaign_macro}";
    public final static String v_adgroup = "{adgroup}";
    public final static String v_creative = "{creative}";
    public final static String v_tracker = "{tracker}";


    public static void onCreate(Context context) {

        // An empty or absent token disables the install event entirely.
        String event = DGAdUtils.getMetaData(context, k_event_adjust_install);

        if (!TextUtils.isEmpty(event)) {

            SharedPreferences prefers = context.getSharedPreferences(k_prefercens, Context.MODE_PRIVATE);

            // The flag is written before the event is tracked. apply() updates the in-memory
            // preferences at once, so a repeat onCreate in the same process also sees it and skips
            // the event.
            final boolean already = prefers.getBoolean(k_event_adjust_install, false);
            if (!already) {
                SharedPreferences.Editor edit = prefers.edit();
                edit.putBoolean(k_event_adjust_install, true);
                edit.apply();
                Adjust.trackEvent(new AdjustEvent(event));
            }
        }
    }

    /**
     * Emits only the non-empty attribution fields, under snake_case names, so an attribution with
     * just a network becomes one-key JSON. A null attribution gives {}, and a JSONException
     * returns the fields added so far.
     */
    public static String attrToJson(AdjustAttribution attr) {
        if (attr == null) {
            return "{}";
        }
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(attr.trackerToken))
                json.put("tracker_token", attr.trackerToken);
            if (!TextUtils.isEmpty(attr.trackerName))
                json.put("tracker_name", attr.trackerName);
            if (!TextUtils.isEmpty(attr.network))
                json.put("network", attr.network);
            if (!TextUtils.isEmpty(attr.campaign))
                json.put("campaign", attr.campaign);
            if (!TextUtils.isEmpty(attr.adgroup))
                json.put("adgroup", attr.adgroup);
            if (!TextUtils.isEmpty(attr.creative))
                json.put("creative", attr.creative);
            if (!TextUtils.isEmpty(attr.clickLabel))
                json.put("click_label", attr.clickLabel);
            if (!TextUtils.isEmpty(attr.adid))
                json.put("adid", attr.adid);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static String adjustGetAdid() {
        // A null adid is mapped to the empty string so callers always receive a non-null value.
        String ret = Adjust.getAdid();
        if (ret != null) {
            return ret;
        }
        return "";
    }

    public static String adjustGetAttrNetwork() {
        AdjustAttribution attribution = Adjust.getAttribution();
        if (attribution != null && attribution.network != null) {
            return attribution.network;
        }
        return "";
    }

    public static String adjustGetAttribution() {
        return attrToJson(Adjust.getAttribution());
    }

    public static boolean isOrganic() {
        return isOrganic(Adjust.getAttribution());
    }

    /**
     * Counts as organic unless the attribution names a network other than Organic or Untrusted
     * Devices and also carries a campaign or an adgroup. Examples: network Organic gives true;
     * network N with campaign c gives false; network N with an empty campaign and adgroup gives
     * true; a null attribution gives true.
     */
    public static boolean isOrganic(AdjustAttribution attribution) {
        // An active Non-Organic test switch forces false before the attribution is examined.
        final boolean testOn = DDJni.isTestOn("Non-Organic");
        if (testOn) {
            return false;
        }
        if (attribution != null
                && !TextUtils.isEmpty(attribution.network)
                && !"Organic".equalsIgnoreCase(attribution.network)
                && !"Untrusted Devices".equalsIgnoreCase(attribution.network)) {
            return TextUtils.isEmpty(attribution.campaign) && TextUtils.isEmpty(attribution.adgroup);
        }
        return true;
    }

    public static void adjustTrackEvent(final String token) {
        // Tracking is deferred by posting to the handler, so the event is sent after this method
        // has returned.
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Adjust.trackEvent(new AdjustEvent(token));
            }
        });
    }

    /**
     * usdCents and currency_code are passed to setRevenue unchanged; no unit conversion happens
     * here.
     */
    public static void adjustTrackEventRevenue(final String token, final double usdCents, final String currency_code) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                AdjustEvent adjustEvent = new AdjustEvent(token);
                adjustEvent.setRevenue(usdCents, currency_code);
                Adjust.trackEvent(adjustEvent);
            }
        });
    }

    public static void adjustTrackEventCallback(final String token, final String callbackParameters) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                AdjustEvent event = new AdjustEvent(token);
                // Strings of length two or less, such as {}, skip parsing. A JSONException stops
                // adding further parameters, but the event is still tracked with the parameters
                // added so far.
                if (callbackParameters != null && callbackParameters.length() > 2) {
                    try {
                        JSONObject json = new JSONObject(callbackParameters);
                        Iterator<String> it = json.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            event.addCallbackParameter(key, json.getString(key));
                        }
                    } catch (JSONException e) {
                    }
                }
                Adjust.trackEvent(event);
            }
        });
    }

    public static void adjustTrackUrl(final String url, final String tracker, final String campaign_macro, final String adgroup, final String creative) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A null result (no usable device id) means no request is sent.
                String trackUrl = translateTrackUrl(url, tracker, campaign_macro, adgroup, creative);
                if (trackUrl != null) {
                    // An UnsatisfiedLinkError from either helper call is printed, and the request
                    // is then dropped.
                    try {
                        FGHelper.getUserAgent();
                        MeltenoSta.forwardHttpGet(trackUrl);
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
