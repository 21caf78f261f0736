/*
 * Shows native ads for one placement inside a transparent RelativeLayout that is created on first
 * use and attached to the shared ad parent layout. Adapters are built per platform with this
 * placement as their listener. When an ad loads, this placement becomes its event listener, the
 * adapter goes to the cache manager and the placement listener hears onPlacementFilled. Showing
 * pops a cached adapter, removes the previous ad view and creates, prepares and renders the new
 * one into the content layout, while impressions and clicks are forwarded to the placement
 * listener.
 */
package com.ixnotia.admediation.placement;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class DGAdNativePlacement extends DGAdPlacement implements DGAdNativeAdapter.DGAdNativeAdapterListener, DGAdNativeAd.NativeEventListener{
    private View mAdView = null;
    private RelativeLayout mContentLayout = null;
    private RelativeLayout.LayoutParams mLayoutParams = null;

    public DGAdNativePlacement(String placement){
        super(placement);
    }

    /**
     * Counterpart of getNativeAd: clears the in-use flag and then invalidates the adapter; a null
     * adapter is only logged.
     */
    public static void destroyNativeAd(DGAdNativeAdapter adapter){
        if(adapter!=null){
            DGAdAdapter.setIsInUse(adapter,false);
            adapter.invalidate();
        }else{
            DGAdLog.e("destroyNativeAd null!");
        }
    }

    /**
     * The container is built and attached to the parent layout once, and later calls return the
     * same instance.
     */
    public RelativeLayout getContentLayout(){
        if(mContentLayout==null){
            mContentLayout = new RelativeLayout(DGAdUtils.getContext());
            mContentLayout.setBackgroundColor(Color.TRANSPARENT);

            DGAdUtils.getAdParentLayout().addView(mContentLayout);

            // Default placement is used only when setLayoutParams has not already stored params.
            // On a 1080x1920 screen this gives width 810, height 960, left margin (1080-810)/2 =
            // 135 and top margin 1920-960 = 960: a box three quarters wide and half high, centred
            // along the bottom edge.
            if(mLayoutParams==null) {
                int contentWidth,contentHeight;
                int contentX,contentY;
                DisplayMetrics dm = DGAdUtils.getContext().getResources().getDisplayMetrics();
                contentWidth = (int)(0.75*dm.widthPixels);
                contentHeight = (int)(0.5*dm.heightPixels);
                contentX = (int)(0.5*(dm.widthPixels - contentWidth));
                contentY = dm.heightPixels - contentHeight;

                mLayoutParams = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
                mLayoutParams.leftMargin = contentX;
                mLayoutParams.topMargin = contentY;
            }
            mContentLayout.setLayoutParams(mLayoutParams);
        }
        return mContentLayout;
    }

    public RelativeLayout.LayoutParams getLayoutParams(){
        return mLayoutParams;
    }

    /**
     * Null is ignored. Otherwise the params are stored and applied, and the container is built and
     * attached first if needed, so calling this before any show overrides the default box.
     */
    public void setLayoutParams(RelativeLayout.LayoutParams layoutParams){
        if(layoutParams!=null) {
            mLayoutParams = layoutParams;
            getContentLayout().setLayoutParams(mLayoutParams);
        }
    }

    /**
     * Lets a caller take a cached ad to display itself, marking it in use; returns null when the
     * cache is empty. Release it with destroyNativeAd.
     */
    public DGAdNativeAdapter getNativeAd(){
        DGAdNativeAdapter result = (DGAdNativeAdapter) popCache();
        if(result!=null)
            DGAdAdapter.setIsInUse(result,true);
        return result;
    }

    /**
     * A missing adapter or one without a loaded ad returns early and leaves any current view on
     * screen.
     */
    private void showAdapter(DGAdNativeAdapter adapter){
        if(adapter==null||adapter.getNativeAd()==null)
            return;

        // The old view is removed before the replacement is made, so the container holds at most
        // one ad view from this method.
        if(mAdView!=null){
            DGAdUtils.removeView(mAdView);
            mAdView = null;
        }

        setCurrentAdapter(adapter);

        DGAdNativeAd nativeAd = adapter.getNativeAd();
        // The same view goes through createAdView, prepare and renderAdView before it is added to
        // the container.
        mAdView = nativeAd.createAdView(DGAdUtils.getContext(), getContentLayout());
        nativeAd.prepare(mAdView);
        nativeAd.renderAdView(mAdView);

        getContentLayout().addView(mAdView);

        if(mListener!=null){
            mListener.onPlacementWillImpression(this,adapter.getPlatformId(),nativeAd);
        }
    }

    @Override
    public void showAD(boolean abTest){
        super.showAD(abTest);
        getContentLayout().setVisibility(View.VISIBLE);
        // With abTest set and a view already showing, the existing ad is just made visible again
        // instead of popping a new adapter.
        if(!abTest||mAdView==null)
            showAdapter(((DGAdNativeAdapter)popCache()));
    }

    @Override
    public void showADByPlatforms(long appConfigIds){
        super.showADByPlatforms(appConfigIds);
        getContentLayout().setVisibility(View.VISIBLE);
        // A platform-filtered show pops a new adapter only when no ad view is currently shown.
        if(mAdView==null)
            showAdapter((DGAdNativeAdapter) popCache(appConfigIds));
    }

    @Override
    public void hideAD(){
        super.hideAD();
        // Only the container is hidden; mAdView stays attached, so a later showAD(true) reuses it.
        getContentLayout().setVisibility(View.GONE);
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId){
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        // An invalidated adapter is reported to the cache manager as ADAPTER_NOT_FOUND and null is
        // returned.
        if(adapter!=null&&adapter.isInvalidated()) {
            onNativeAdFailed((DGAdNativeAdapter)adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }
        return adapter;
    }

    @Override
    public DGAdAdapter buildAdapter(String platformId){
        Map<String,Object> platformInfo = getPlatformInfo(platformId);
        return new DGAdNativeAdapter(platformId,platformInfo,getAdtype(),this);
    }

    @Override
    public void onNativeAdLoaded(DGAdNativeAdapter adapter, DGAdNativeAd nativeAd){
        DGAdLog.v("onNativeAdLoaded:%s",adapter.getPlatformId());
        // Set before caching so impression and click events from this ad reach this placement.
        nativeAd.setNativeEventListener(this);
        if(getCacheMgr()!=null)
            getCacheMgr().onAdRequestLoaded(adapter);

        if(mListener!=null)
            mListener.onPlacementFilled(this,adapter.getPlatformId());
    }

    @Override
    public void onNativeAdFailed(DGAdNativeAdapter adapter, DGAdErrorCode errorCode){
        DGAdLog.v("onNativeAdFailed:%s error:%s",adapter.getPlatformId(),errorCode);

        if(getCacheMgr()!=null)
            getCacheMgr().onAdRequestFailed(adapter,errorCode.toString());
    }

    @Override
    public void onImpression(DGAdNativeAd nativeAd){
        DGAdLog.v("native onImpression:%s",nativeAd.getPlatformId());
        if(mListener!=null)
            mListener.onPlacementImpression(this,nativeAd.getPlatformId(),nativeAd);
    }

    @Override
    public void onClick(DGAdNativeAd nativeAd){
        DGAdLog.v("native onClick:%s",nativeAd.getPlatformId());
        if(mListener!=null)
            mListener.onPlacementClick(this,nativeAd.getPlatformId(),nativeAd);
    }

}
