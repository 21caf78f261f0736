package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.DGAdBid;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * One network's bidding: loadBid asks for a bid on the placement in info and answers the
 * listener; notifyWin / notifyLoss report the auction's outcome for that bid to the network.
 */
public abstract class DGAdBidCustomEvent {

    public interface Listener {
        void handleBidResponse(DGAdBid bid);

        void handleBidResponseFailure(String error);
    }

    public abstract void loadBid(Context context, DGAdType adType, Listener listener, Map<String, Object> info);

    public abstract void notifyWin();

    public abstract void notifyLoss();
}
