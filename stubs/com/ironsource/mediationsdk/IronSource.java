/*
 * Stand-in for IronSource's SDK (stubs/), an outside ad service that can't be reached here: its
 * demand-only rewarded video, with only the members the rewarded video adapter and the example
 * call. Loading an instance id fills it, answering on the main thread; an empty id fails. Showing
 * an instance that was not loaded, or was already shown, fails with "no ads to show". A shown
 * video is a full-screen dialog: it reports its opening at once, a click on it, and at its end
 * (VIDEO_MS on the main looper's clock) the reward and its close. One listener hears everything.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

public class IronSource {
    /**
     * How long a rewarded video plays.
     */
    public static final long VIDEO_MS = 15000;

    /**
     * The loaded instances, each with the activity it was loaded for.
     */
    private static final Map<String, Activity> sLoaded = new HashMap<>();
    private static ISDemandOnlyRewardedVideoListener sListener = null;

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        sListener = listener;
    }

    public static void loadISDemandOnlyRewardedVideo(final Activity activity, final String instanceId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(instanceId)) {
                    if (sListener != null) {
                        sListener.onRewardedVideoAdLoadFailed(instanceId,
                                new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No fill: empty instance id"));
                    }
                    return;
                }
                sLoaded.put(instanceId, activity);
                if (sListener != null) {
                    sListener.onRewardedVideoAdLoadSuccess(instanceId);
                }
            }
        });
    }

    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        final Activity activity = sLoaded.remove(instanceId);
        if (activity == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (sListener != null) {
                        sListener.onRewardedVideoAdShowFailed(instanceId,
                                new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
                    }
                }
            });
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = new TextView(activity);
        view.setText("IronSource video: " + instanceId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sListener != null) {
                    sListener.onRewardedVideoAdClicked(instanceId);
                }
            }
        });
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
        if (sListener != null) {
            sListener.onRewardedVideoAdOpened(instanceId);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (sListener != null) {
                    sListener.onRewardedVideoAdRewarded(instanceId);
                    sListener.onRewardedVideoAdClosed(instanceId);
                }
            }
        }, VIDEO_MS);
    }
}
