/*
 * Holds one bid adapter with the listener, request id and two time limits that go with it, so the
 * bid can be queued in DGAdBidRequestMgr, as DGAdBidCacheGroup does. loadBid passes straight to
 * the adapter, and invalidate releases the adapter and clears the id and the listener.
 */
package com.ixnotia.admediation;

public class DGAdBidRequest {
    /**
     * DGAdBidCacheGroup sets this to the placement SDK id, the same key it checks with hasRequest.
     */
    private String mRequestId; //请求ID
    private DGAdBidAdapter mAdapter;
    private Listener mLisener;
    private long mTimeout;
    private long mDeathTimeout;

    public interface Listener {
        void onBidRequestLoaded(DGAdBidRequest request);

        void onBidRequestFailed(DGAdBidRequest request, String error);

        void onBidRequestTimeout(DGAdBidRequest request);

        void onBidRequestDead(DGAdBidRequest request);
    }

    public static DGAdBidRequest build(DGAdBidAdapter adapter,
                                       Listener lisener,
                                       long timeout,
                                       long deathTimeout) {
        DGAdBidRequest request = new DGAdBidRequest();
        request.mAdapter = adapter;
        request.mLisener = lisener;
        request.mTimeout = timeout;
        request.mDeathTimeout = deathTimeout;

        return request;
    }

    /**
     * The bid result reaches the adapter's own Listener; this request's listener is not called
     * here.
     */
    public void loadBid() {
        mAdapter.loadBid();
    }

    /**
     * Afterwards getAdapter, getRequestId and getLisener return null; a second call only clears
     * fields that are already null.
     */
    public void invalidate() {
        if (mAdapter != null) {
            mAdapter.invalidate();
            mAdapter = null;
        }
        mRequestId = null;
        mLisener = null;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    public long getDeathTimeout() {
        return mDeathTimeout;
    }

    public DGAdBidAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(DGAdBidAdapter adapter) {
        mAdapter = adapter;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    public Listener getLisener() {
        return mLisener;
    }
}
