package com.ixnotia.admediation.natives;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;
import com.ixnotia.admediation.common.DGAdLog;

/**
 * A loaded Facebook Audience Network native ad, drawn by the registered renderer. Its impression
 * and click are passed on to the NativeEventListener (the placement showing it).
 */
public class DGAdNativeAd {
    public interface NativeEventListener {
        void onImpression(DGAdNativeAd nativeAd);

        void onClick(DGAdNativeAd nativeAd);
    }

    private final String mPlatformId;
    private final NativeAd mNativeAd;
    private NativeEventListener mListener = null;

    public DGAdNativeAd(String platformId, NativeAd nativeAd) {
        mPlatformId = platformId;
        mNativeAd = nativeAd;
        mNativeAd.setInteractionListener(new NativeAd.InteractionListener() {
            @Override
            public void onLoggingImpression(NativeAd ad) {
                if (mListener != null) {
                    mListener.onImpression(DGAdNativeAd.this);
                }
            }

            @Override
            public void onAdClicked(NativeAd ad) {
                if (mListener != null) {
                    mListener.onClick(DGAdNativeAd.this);
                }
            }
        });
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public void setNativeEventListener(NativeEventListener listener) {
        mListener = listener;
    }

    /**
     * Null when no renderer is registered.
     */
    public View createAdView(Context context, ViewGroup parent) {
        DGAdStaticNativeAdRenderer renderer = DGAdNativeRendererRegistry.getInstance().getAdRenderer();
        if (renderer == null) {
            DGAdLog.e("no native ad renderer registered");
            return null;
        }
        return renderer.createAdView(context, parent);
    }

    /**
     * Hands the view (and its call to action) to the ad, which reports the impression once the
     * view is shown and a click on either.
     */
    public void prepare(View adView) {
        DGAdStaticNativeAdRenderer renderer = DGAdNativeRendererRegistry.getInstance().getAdRenderer();
        mNativeAd.registerViewForInteraction(renderer != null ? renderer.getClickableViews(adView) : new View[]{adView});
    }

    public void renderAdView(View adView) {
        DGAdStaticNativeAdRenderer renderer = DGAdNativeRendererRegistry.getInstance().getAdRenderer();
        if (renderer != null) {
            renderer.renderAdView(adView, this);
        }
    }

    String getTitle() {
        return mNativeAd.getAdvertiserName();
    }

    String getText() {
        return mNativeAd.getAdBodyText();
    }

    String getCallToAction() {
        return mNativeAd.getAdCallToAction();
    }

    Drawable getIcon() {
        return mNativeAd.getAdIcon();
    }
}
