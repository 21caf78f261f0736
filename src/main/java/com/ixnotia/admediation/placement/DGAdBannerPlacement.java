package com.ixnotia.admediation.placement;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdBannerAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * A Banner, Hbanner or Bbanner: one banner view at a time in a layout over the game, placed by
 * setPosition (top or bottom edge, anchored) or by setFrame (Bbanner). Banners load by hand (the
 * cache manager's manual mode): one banner is kept cached, and the refresh timer swaps it in while
 * the banner is visible.
 */
public class DGAdBannerPlacement extends DGAdPlacement implements DGAdBannerAdapter.DGAdBannerAdapterListener {
    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;

    private RelativeLayout mLayout = null;
    private RelativeLayout.LayoutParams mLayoutParams = null;
    private boolean mVisible = false;

    public DGAdBannerPlacement(String placement) {
        super(placement);
        setAutoRefresh(true);
    }

    public RelativeLayout getLayout() {
        if (mLayout == null) {
            mLayout = new RelativeLayout(DGAdUtils.getContext());
            DGAdUtils.getAdParentLayout().addView(mLayout);
            if (mLayoutParams == null) {
                setPosition(false, DGAdAnchor.Center);
            }
            mLayout.setLayoutParams(mLayoutParams);
        }
        return mLayout;
    }

    /**
     * A standard banner (320x50 dp) on the top or bottom edge, at the anchor's side.
     */
    public void setPosition(boolean top, DGAdAnchor anchor) {
        float density = DGAdUtils.getContext().getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (BANNER_WIDTH_DP * density), (int) (BANNER_HEIGHT_DP * density));
        params.addRule(top ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (DGAdAnchor.Left == anchor) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (DGAdAnchor.Right == anchor) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        setLayoutParams(params);
    }

    /**
     * The game's own frame in pixels (Bbanner). A scrollable frame moves with the game's content,
     * so the game sets it again as it scrolls.
     */
    public void setFrame(int x, int y, int width, int height, boolean scrollable) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        setLayoutParams(params);
    }

    private void setLayoutParams(RelativeLayout.LayoutParams params) {
        mLayoutParams = params;
        if (mLayout != null) {
            mLayout.setLayoutParams(params);
        }
    }

    /**
     * Shows the banner, with a cached one swapped in when immediately is set or nothing is shown
     * yet; with nothing cached the next fill is shown.
     */
    @Override
    public void showAD(boolean immediately) {
        super.showAD(immediately);
        mVisible = true;
        getLayout().setVisibility(View.VISIBLE);
        startRefreshTimer();
        if (immediately || getCurrentAdapter() == null) {
            showNext();
        }
    }

    @Override
    public void hideAD() {
        super.hideAD();
        mVisible = false;
        if (mLayout != null) {
            mLayout.setVisibility(View.GONE);
        }
        pauseRefreshTimer();
    }

    /**
     * Hides the banner and lets its ad go.
     */
    public void cleanAd() {
        hideAD();
        setCurrentAdapter(null);
    }

    /**
     * Swaps in a cached banner (true) and asks for the next one.
     */
    private boolean showNext() {
        DGAdBannerAdapter adapter = (DGAdBannerAdapter) popCache();
        if (adapter != null) {
            View view = adapter.getAdView();
            // The previous banner's adapter takes its view away when released.
            setCurrentAdapter(adapter);
            if (mListener != null) {
                mListener.onPlacementWillImpression(this, adapter.getPlatformId(), view);
            }
            getLayout().addView(view, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (getCacheMgr() != null) {
            getCacheMgr().loadAd();
        }
        return adapter != null;
    }

    @Override
    public void onRefresh(DGAdTimer timer) {
        super.onRefresh(timer);
        if (!mVisible) {
            return;
        }
        boolean refreshed = showNext();
        if (mListener != null) {
            if (refreshed) {
                mListener.onBannerDidRefresh(this, getCurrentAdapter().getPlatformId());
            } else {
                mListener.onBannerDidFailToRefresh(this, null);
            }
        }
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        if (adapter != null && adapter.isInvalidated()) {
            onBannerFailed((DGAdBannerAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }
        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId) {
        Map<String, Object> platformInfo = getPlatformInfo(platformId);
        return new DGAdBannerAdapter(platformId, platformInfo, getAdtype(), this);
    }

    /**
     * A fill is shown at once while the banner is visible with nothing on it.
     */
    @Override
    public void onBannerLoaded(DGAdBannerAdapter adapter) {
        if (getCacheMgr() != null) {
            getCacheMgr().onAdRequestLoaded(adapter);
        }
        if (mListener != null) {
            mListener.onPlacementFilled(this, adapter.getPlatformId());
        }
        if (mVisible && getCurrentAdapter() == null) {
            showNext();
        }
    }

    @Override
    public void onBannerFailed(DGAdBannerAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onBannerFailed:%s error:%s", adapter.getPlatformId(), errorCode);
        if (getCacheMgr() != null) {
            getCacheMgr().onAdRequestFailed(adapter, errorCode.toString());
        }
    }

    @Override
    public void onBannerImpression(DGAdBannerAdapter adapter) {
        if (mListener != null) {
            mListener.onPlacementImpression(this, adapter.getPlatformId(), adapter.getAdView());
        }
    }

    @Override
    public void onBannerClicked(DGAdBannerAdapter adapter) {
        if (mListener != null) {
            mListener.onPlacementClick(this, adapter.getPlatformId(), adapter.getAdView());
        }
    }
}
