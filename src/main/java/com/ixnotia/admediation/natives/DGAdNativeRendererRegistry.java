package com.ixnotia.admediation.natives;

/**
 * Holds the renderer native ads are drawn with. DGAdMediationManager.onCreate registers it; a
 * later registration replaces the earlier one.
 */
public class DGAdNativeRendererRegistry {
    private static DGAdNativeRendererRegistry sInstance = null;

    private DGAdStaticNativeAdRenderer mRenderer = null;

    public static synchronized DGAdNativeRendererRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdNativeRendererRegistry();
        }
        return sInstance;
    }

    public void registerAdRenderer(DGAdStaticNativeAdRenderer renderer) {
        mRenderer = renderer;
    }

    DGAdStaticNativeAdRenderer getAdRenderer() {
        return mRenderer;
    }
}
