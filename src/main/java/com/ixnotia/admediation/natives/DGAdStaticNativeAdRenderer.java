package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnotia.admediation.base.R;

/**
 * Inflates the binder's layout and fills its views from a native ad: title, text, call to action,
 * icon, the icon again as the media, and the placeholder privacy icon.
 */
public class DGAdStaticNativeAdRenderer {
    private final DGAdViewBinder mViewBinder;

    public DGAdStaticNativeAdRenderer(DGAdViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    /**
     * The parent only supplies layout params; the view is not added to it.
     */
    View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    /**
     * The ad view itself and its call-to-action view, the views a click is taken from.
     */
    View[] getClickableViews(View adView) {
        return new View[]{adView, find(adView, mViewBinder.callToActionId)};
    }

    void renderAdView(View adView, DGAdNativeAd nativeAd) {
        setText(find(adView, mViewBinder.titleId), nativeAd.getTitle());
        setText(find(adView, mViewBinder.textId), nativeAd.getText());
        setText(find(adView, mViewBinder.callToActionId), nativeAd.getCallToAction());

        View icon = find(adView, mViewBinder.iconImageId);
        if (icon instanceof ImageView) {
            ((ImageView) icon).setImageDrawable(nativeAd.getIcon());
        }
        View media = find(adView, mViewBinder.mediaLayoutId);
        if (media instanceof ViewGroup) {
            ViewGroup mediaLayout = (ViewGroup) media;
            mediaLayout.removeAllViews();
            ImageView mediaImage = new ImageView(adView.getContext());
            mediaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mediaImage.setImageDrawable(nativeAd.getIcon());
            mediaLayout.addView(mediaImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        View privacy = find(adView, mViewBinder.privacyInformationIconImageId);
        if (privacy instanceof ImageView) {
            ((ImageView) privacy).setImageResource(R.drawable.native_privacy_icon);
        }
    }

    private static View find(View adView, int id) {
        return id != 0 ? adView.findViewById(id) : null;
    }

    private static void setText(View view, String text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
