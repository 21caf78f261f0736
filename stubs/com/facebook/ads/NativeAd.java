/*
 * Stand-in for Facebook Audience Network's NativeAd (stubs/), an outside ad service that can't be
 * reached here. Only the members the native ad adapter and DGAdNativeAd call. A load of a
 * non-empty placement id (or bid payload) fills an ad made from that id, answering on the main
 * thread; an empty one fails with error 1001 (no fill).
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAd {
    public static final int NO_FILL_ERROR_CODE = 1001;

    public interface NativeAdListener {
        void onAdLoaded(NativeAd ad);

        void onError(NativeAd ad, int errorCode, String errorMessage);
    }

    public interface InteractionListener {
        void onLoggingImpression(NativeAd ad);

        void onAdClicked(NativeAd ad);
    }

    private final String mPlacementId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<View> mViews = new ArrayList<>();
    private NativeAdListener mListener = null;
    private InteractionListener mInteractionListener = null;
    private String mTitle = null;
    private String mBody = null;
    private String mCallToAction = null;
    private Drawable mIcon = null;
    private boolean mImpressionLogged = false;
    private boolean mDestroyed = false;

    public NativeAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        mListener = listener;
    }

    public void setInteractionListener(InteractionListener listener) {
        mInteractionListener = listener;
    }

    public void loadAd() {
        load(null);
    }

    /**
     * Loads the ad a won bid names: the payload must not be empty either.
     */
    public void loadAdFromBid(String bidPayload) {
        load(bidPayload == null ? "" : bidPayload);
    }

    private void load(final String bidPayload) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(mPlacementId) || (bidPayload != null && bidPayload.isEmpty())) {
                    mListener.onError(NativeAd.this, NO_FILL_ERROR_CODE, "No fill: empty placement id or bid payload");
                    return;
                }
                mTitle = mPlacementId;
                mBody = bidPayload == null ? "Sponsored by " + mPlacementId : "Bid " + bidPayload + " for " + mPlacementId;
                mCallToAction = "Learn More";
                mIcon = new ColorDrawable(0xFF000000 | (mPlacementId.hashCode() & 0xFFFFFF));
                mListener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public String getAdvertiserName() {
        return mTitle;
    }

    public String getAdBodyText() {
        return mBody;
    }

    public String getAdCallToAction() {
        return mCallToAction;
    }

    public Drawable getAdIcon() {
        return mIcon;
    }

    /**
     * The first view is the ad's own: once it is attached and shown the impression is logged
     * (once per ad). A click on any of the views is reported as a click.
     */
    public void registerViewForInteraction(View... views) {
        for (final View view : views) {
            if (view == null) {
                continue;
            }
            mViews.add(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mDestroyed && mInteractionListener != null) {
                        mInteractionListener.onAdClicked(NativeAd.this);
                    }
                }
            });
        }
        if (views.length > 0 && views[0] != null) {
            final View adView = views[0];
            // A detached view runs this once it is attached to a window.
            adView.post(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed && !mImpressionLogged && adView.isShown() && mInteractionListener != null) {
                        mImpressionLogged = true;
                        mInteractionListener.onLoggingImpression(NativeAd.this);
                    }
                }
            });
        }
    }

    public void destroy() {
        mDestroyed = true;
        for (View view : mViews) {
            view.setOnClickListener(null);
        }
        mViews.clear();
        mListener = null;
        mInteractionListener = null;
    }
}
