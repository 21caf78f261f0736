package com.ixnotia.admediation.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.ixnotia.admediation.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DGAdNativeAdTest {
    @Test
    public void renderedAdFillsTheLayoutAndReportsImpressionWhenShownAndClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        DGAdNativeRendererRegistry.getInstance().registerAdRenderer(new DGAdStaticNativeAdRenderer(
                new DGAdViewBinder.Builder(R.layout.native_ad_layout).titleId(R.id.native_title).textId(R.id.native_text)
                        .mediaLayoutId(R.id.native_mediaLayout).iconImageId(R.id.native_icon_image).callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build()));

        List<DGAdNativeAd> loaded = new ArrayList<>();
        NativeAd fbAd = new NativeAd(activity, "fb_native_42");
        fbAd.setAdListener(new NativeAd.NativeAdListener() {
            public void onAdLoaded(NativeAd ad) {
                loaded.add(new DGAdNativeAd("fb_native", ad));
            }

            public void onError(NativeAd ad, int errorCode, String errorMessage) {
            }
        });
        fbAd.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        DGAdNativeAd nativeAd = loaded.get(0);
        List<String> events = new ArrayList<>();
        nativeAd.setNativeEventListener(new DGAdNativeAd.NativeEventListener() {
            public void onImpression(DGAdNativeAd ad) {
                events.add("impression " + ad.getPlatformId());
            }

            public void onClick(DGAdNativeAd ad) {
                events.add("click " + ad.getPlatformId());
            }
        });

        View adView = nativeAd.createAdView(activity, content);
        nativeAd.prepare(adView);
        nativeAd.renderAdView(adView);
        assertEquals("fb_native_42", ((TextView) adView.findViewById(R.id.native_title)).getText().toString());
        assertNotNull(((ImageView) adView.findViewById(R.id.native_icon_image)).getDrawable());
        assertEquals(1, ((FrameLayout) adView.findViewById(R.id.native_mediaLayout)).getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);

        content.addView(adView);
        shadowOf(Looper.getMainLooper()).idle();
        adView.performClick();
        adView.findViewById(R.id.native_cta).performClick();
        assertEquals(List.of("impression fb_native", "click fb_native", "click fb_native"), events);
    }
}
