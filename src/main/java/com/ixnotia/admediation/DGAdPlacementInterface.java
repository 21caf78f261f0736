package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdTimer;

/**
 * What every placement does: show and hide its ads, build the adapter of one of its platforms,
 * name the SDK placement id on screen, and refresh on its timer.
 */
public interface DGAdPlacementInterface {
    void showAD(boolean autoFill);

    void showADByPlatforms(long platforms);

    void hideAD();

    DGAdAdapter buildAdapter(String platformId);

    String currentSDKPlacementId();

    void onRefresh(DGAdTimer timer);
}
