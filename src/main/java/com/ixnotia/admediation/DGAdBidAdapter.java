/*
 * Carries one platform's bid for one ad type. The constructor finds the platform and its SDK
 * placement id from the info map. loadBid then asks a custom event, built on first use, to bid.
 * The custom event calls back through handleBidResponse or handleBidResponseFailure; each result
 * is moved onto the UI thread and passed to the Listener together with this adapter. After the bid
 * is in, only the first call of notifyWin or notifyLoss reaches the custom event, and any later
 * call only logs an error.
 */
package com.ixnotia.admediation;

import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBidCustomEvent;
import com.ixnotia.admediation.factory.DGAdBidFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public class DGAdBidAdapter implements DGAdBidCustomEvent.Listener{
    /**
     * Per-platform settings; the constructor reads the placement id from it, and it is passed
     * unchanged to the custom event's loadBid.
     */
    protected Map<String, Object> mInfo;
    protected String mPlatformId;
    protected String mSdkPlacementId;
    protected DGAdType mAdType;
    protected DGAdPlatform mPlatform;
    protected DGAdBidCustomEvent mCustomEvent = null;
    protected DGAdBid mBid;

    /**
     * notifyWin and notifyLoss share this flag, so the custom event hears at most one outcome, and
     * only once.
     */
    private boolean mNotified = false;

    private Listener mListener = null;

    public static interface Listener {
        /**
         * 请求返回竞价成功
         */
        void handleBidResponse(DGAdBidAdapter adapter, DGAdBid bid);

        /**
         * 请求返回竞价失败
         */
        void handleBidResponseFailure(DGAdBidAdapter adapter, String error);
    }

    protected DGAdBidAdapter() {
    }

    /**
     * info must be non-null. If the platform has no placement key, or info lacks that key, the
     * error is logged and mSdkPlacementId stays null; the constructor does not fail.
     */
    public DGAdBidAdapter(String platformId, Map<String, Object> info, DGAdType adType) {
        DGAdAssert.checkNotNull(info);
        mInfo = info;
        mAdType = adType;
        mPlatformId = platformId;
        mPlatform = DGAdConfig.getAdPlatform(platformId);
        String placemenKey = DGAdConfig.getSdkPlacmentKey(mPlatform);
        if (TextUtils.isEmpty(placemenKey) || !info.containsKey(placemenKey)) {
            DGAdLog.e("mSdkPlacementId init failed!platformId=%s,info=%s", platformId, info);
        } else {
            this.mSdkPlacementId = (String) info.get(placemenKey);
        }
    }

    public DGAdBid getBid() {
        return mBid;
    }

    public Map<String, Object> getInfo() {
        return mInfo;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public String sdkPlacementId() {
        return mSdkPlacementId;
    }

    public DGAdPlatform getPlatform() {
        return mPlatform;
    }


    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void invalidate() {

    }

    /**
     * Built from mPlatform on first use and then reused, so loadBid, notifyWin and notifyLoss all
     * reach the same custom event.
     */
    public DGAdBidCustomEvent getCustomEvent() {
        if (mCustomEvent == null) {
            mCustomEvent = DGAdBidFactory.buildCustomEvent(mPlatform);
        }
        return mCustomEvent;
    }

    public void notifyWin() {
        if (!mNotified) {
            mNotified = true;
            getCustomEvent().notifyWin();
            DGAdLog.d("notifyWin: %s %f %s", mAdType, mBid.getPrice(), mBid.getCurrency());
        } else {
            DGAdLog.e("notifyWin: already notified");
        }
    }

    public void notifyLoss() {
        if (!mNotified) {
            mNotified = true;
            getCustomEvent().notifyLoss();
            DGAdLog.d("notifyLoss: %s %f %s", mAdType, mBid.getPrice(), mBid.getCurrency());
        } else {
            DGAdLog.e("notifyLoss: already notified");
        }
    }

    /**
     * Must be called on the UI thread. An exception from the custom event is caught and passed at
     * once to the listener as INTERNAL_ERROR; real responses arrive later through the callbacks
     * below.
     */
    public void loadBid() {
        DGAdAssert.checkUiThread();
        try {
            getCustomEvent().loadBid(DGAdUtils.getContext(), getAdType(),
                    this, getInfo());
        } catch (Exception e) {
            DGAdLog.e("(loadBid) Loading a custom event threw an exception:%s", e);

            // With no listener set, the failure is only logged.
            if (mListener != null) {
                mListener.handleBidResponseFailure(this, DGAdErrorCode.INTERNAL_ERROR.toString());
            }
        }
    }

    //region DGAdBidCustomEventListener

    @Override
    public void handleBidResponse(final DGAdBid bid) {
        final DGAdBidAdapter self = this;
        // Re-posted to the UI thread, so mBid is written and the listener runs there whatever
        // thread the custom event used. mBid is set first, so getBid already returns the bid
        // inside the listener.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                //成功
                mBid = bid;
                if (mListener != null) {
                    mListener.handleBidResponse(self, bid);
                }
            }
        });
    }

    @Override
    public void handleBidResponseFailure(final String error) {
        final DGAdBidAdapter self = this;
        // Same UI-thread hop as on success; mBid is left unchanged.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                //失败
                if (mListener != null) {
                    mListener.handleBidResponseFailure(self, error);
                }
            }
        });
    }

    //endregion
}
