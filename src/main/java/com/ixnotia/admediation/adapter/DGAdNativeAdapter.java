/*
 * Loads one Facebook native ad for the placement. Once it arrives, the ad is wrapped in a
 * DGAdNativeAd built with the platform id, which is kept for getNativeAd and also handed to the
 * listener. Failures are converted to the mediation's error code. invalidate destroys the Facebook
 * ad before the base class's own invalidation.
 */
package com.ixnotia.admediation.adapter;

import com.facebook.ads.NativeAd;
import com.ixnotia.admediation.ConvertError;
import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * A Facebook Audience Network native ad of one placement id; a bidding adapter loads the ad its
 * won bid names (info "bid_payload").
 */
public class DGAdNativeAdapter extends DGAdAdapter {

    public interface DGAdNativeAdapterListener {
        void onNativeAdLoaded(DGAdNativeAdapter adapter, DGAdNativeAd nativeAd);

        void onNativeAdFailed(DGAdNativeAdapter adapter, DGAdErrorCode errorCode);
    }

    private final DGAdNativeAdapterListener mListener;
    /**
     * Replaced by each loadAd and held so that invalidate can destroy it.
     */
    private NativeAd mAd = null;
    /**
     * Set only by a successful load; a failed load leaves the earlier value in place.
     */
    private DGAdNativeAd mNativeAd = null;

    public DGAdNativeAdapter(String platformId, Map<String, Object> info, DGAdType adType,
                             DGAdNativeAdapterListener listener) {
        super(platformId, info, adType);
        mListener = listener;
    }

    @Override
    public void loadAd() {
        mAd = new NativeAd(DGAdUtils.getContext(), sdkPlacementId());
        mAd.setAdListener(new NativeAd.NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAd ad) {
                // Stored before the listener is notified, so getNativeAd already returns the
                // wrapper inside that callback.
                mNativeAd = new DGAdNativeAd(getPlatformId(), ad);
                mListener.onNativeAdLoaded(DGAdNativeAdapter.this, mNativeAd);
            }

            @Override
            public void onError(NativeAd ad, int errorCode, String errorMessage) {
                mListener.onNativeAdFailed(DGAdNativeAdapter.this, ConvertError.fromFacebook(errorCode));
            }
        });
        if (isBidding()) {
            // The payload is cast to String, so a non-string value under "bid_payload" throws
            // ClassCastException here.
            mAd.loadAdFromBid((String) getInfo().get("bid_payload"));
        } else {
            mAd.loadAd();
        }
    }

    /**
     * Null until loaded.
     */
    public DGAdNativeAd getNativeAd() {
        return mNativeAd;
    }

    /**
     * Also destroys the Facebook ad: its views report nothing more.
     */
    @Override
    public void invalidate() {
        if (mAd != null) {
            mAd.destroy();
        }
        super.invalidate();
    }
}
