package com.ixnotia.admediation;

/**
 * One ad load queued in a DGAdRequestMgr: the adapter to load, the listener that rules on it and
 * hears the outcome, and its timeouts in ms (0 = none). The request id is the SDK placement id.
 */
public class DGAdRequest {
    private String mRequestId;
    private DGAdAdapter mAdapter;
    private Listener mLisener;
    private long mTimeout;
    private long mDeathTimeout;

    /**
     * What onRequestWillSent rules: Send now, Skip (stay queued for a later tick), or Discard.
     */
    public enum Code {
        Send,
        Skip,
        Discard
    }

    public interface Listener {
        void onRequestLoaded(DGAdRequest request);

        void onRequestFailed(DGAdRequest request, String error);

        Code onRequestWillSent(DGAdRequest request);

        void onRequestDiscarded(DGAdRequest request);

        /**
         * The timeout passed with no answer; the request stays out unless the listener
         * invalidates it.
         */
        void onRequestTimeout(DGAdRequest request);

        /**
         * The death timeout passed with no answer; the manager has dropped the request.
         */
        void onRequestDead(DGAdRequest request);
    }

    public static DGAdRequest build(DGAdAdapter adapter, Listener lisener, long timeout, long deathTimeout) {
        DGAdRequest request = new DGAdRequest();
        request.mAdapter = adapter;
        request.mLisener = lisener;
        request.mTimeout = timeout;
        request.mDeathTimeout = deathTimeout;
        return request;
    }

    /**
     * Invalidates the adapter the request still holds and clears the id and listener.
     */
    public void invalidate() {
        if (mAdapter != null) {
            mAdapter.invalidate();
            mAdapter = null;
        }
        mRequestId = null;
        mLisener = null;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    public DGAdAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(DGAdAdapter adapter) {
        mAdapter = adapter;
    }

    public Listener getLisener() {
        return mLisener;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public long getDeathTimeout() {
        return mDeathTimeout;
    }
}
