/*
 * Tracks bid requests in two lists, queued while paused and sent. send makes this manager the
 * adapter's listener, records a Sent entry with optional timeout and death timers, then asks for
 * the bid. The entry ends at the first of a response, a failure or the death timer, and finish
 * cancels whatever timers remain. The timeout timer only warns the listener; it ends the entry
 * only when the request no longer has one. Responses are matched to entries by adapter identity.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;

import java.util.ArrayList;

/**
 * Runs bid requests: each is sent when added (or on resume, when added while paused) through its
 * bid adapter's custom event, and stays out until the bid or its failure comes back, or its death
 * timeout passes. Timeouts are in ms, 0 = none.
 */
public class DGAdBidRequestMgr implements DGAdBidAdapter.Listener {
    /**
     * Created lazily on first getInstance and shared from then on.
     */
    private static DGAdBidRequestMgr sInstance = null;

    /**
     * Requests added while paused, sent in the order added on resume.
     */
    private final ArrayList<DGAdBidRequest> mQueue = new ArrayList<>();
    /**
     * Requests awaiting an answer, each with its adapter and timers.
     */
    private final ArrayList<Sent> mSent = new ArrayList<>();
    private boolean mPaused = false;

    private static class Sent {
        DGAdBidRequest request;
        DGAdBidAdapter adapter;
        DGAdTimer timeout;
        DGAdTimer death;
    }

    public static synchronized DGAdBidRequestMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdBidRequestMgr();
        }
        return sInstance;
    }

    public void addRequest(DGAdBidRequest request) {
        // While paused nothing is sent; the request just waits in the queue.
        if (mPaused) {
            mQueue.add(request);
        } else {
            send(request);
        }
    }

    public boolean hasRequest(String requestId) {
        // A null id matches nothing; otherwise both queued and sent requests count.
        if (requestId == null) {
            return false;
        }
        for (DGAdBidRequest request : mQueue) {
            if (requestId.equals(request.getRequestId())) {
                return true;
            }
        }
        for (Sent sent : mSent) {
            if (requestId.equals(sent.request.getRequestId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops and invalidates every queued or sent request of this listener, without telling it.
     */
    public void cancelAllRequestByLisener(DGAdBidRequest.Listener listener) {
        // Walks backwards, so removing an element does not skip the next one.
        for (int i = mQueue.size() - 1; i >= 0; i--) {
            if (mQueue.get(i).getLisener() == listener) {
                mQueue.remove(i).invalidate();
            }
        }
        for (int i = mSent.size() - 1; i >= 0; i--) {
            Sent sent = mSent.get(i);
            if (sent.request.getLisener() == listener) {
                // finish first stops the timers, so neither can fire for a request already
                // dropped; the listener is not told.
                finish(sent);
                sent.request.invalidate();
            }
        }
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        // Sends queued requests oldest first until the queue is empty.
        while (!mQueue.isEmpty()) {
            send(mQueue.remove(0));
        }
    }

    private void send(final DGAdBidRequest request) {
        final Sent sent = new Sent();
        sent.request = request;
        sent.adapter = request.getAdapter();
        // Routes the adapter's answer to handleBidResponse or handleBidResponseFailure here; if
        // two sent requests share one adapter, the first one recorded gets the answer.
        sent.adapter.setListener(this);
        mSent.add(sent);
        // A timeout of 0 or less sets no timer; the same holds for the death timeout below.
        if (request.getTimeout() > 0) {
            sent.timeout = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    sent.timeout = null;
                    DGAdBidRequest.Listener listener = request.getLisener();
                    if (listener != null) {
                        listener.onBidRequestTimeout(request);
                    }
                    // The entry stays out after the warning, waiting for an answer or death,
                    // unless the request has no listener by now; in that case it is ended.
                    if (request.getLisener() == null) {
                        finish(sent);
                    }
                }
            }, request.getTimeout(), false);
            sent.timeout.scheduleNow();
        }
        if (request.getDeathTimeout() > 0) {
            sent.death = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    // Finished before the listener is told, so inside onBidRequestDead hasRequest
                    // already returns false for this request.
                    sent.death = null;
                    finish(sent);
                    DGAdBidRequest.Listener listener = request.getLisener();
                    if (listener != null) {
                        listener.onBidRequestDead(request);
                    }
                }
            }, request.getDeathTimeout(), false);
            sent.death.scheduleNow();
        }
        // Asked last, so an answer that arrives at once already finds the entry and its timers.
        request.loadBid();
    }

    @Override
    public void handleBidResponse(DGAdBidAdapter adapter, DGAdBid bid) {
        Sent sent = find(adapter);
        // A late answer, after death or cancellation, finds no entry and is only logged.
        if (sent == null) {
            DGAdLog.e("handleBidResponse: no request for %s", adapter.getPlatformId());
            return;
        }
        // Finished before notifying, so the listener can add a fresh request from inside the
        // callback.
        finish(sent);
        DGAdBidRequest.Listener listener = sent.request.getLisener();
        if (listener != null) {
            listener.onBidRequestLoaded(sent.request);
        }
    }

    @Override
    public void handleBidResponseFailure(DGAdBidAdapter adapter, String error) {
        Sent sent = find(adapter);
        if (sent == null) {
            DGAdLog.e("handleBidResponseFailure: no request for %s", adapter.getPlatformId());
            return;
        }
        finish(sent);
        DGAdBidRequest.Listener listener = sent.request.getLisener();
        if (listener != null) {
            listener.onBidRequestFailed(sent.request, error);
        }
    }

    private Sent find(DGAdBidAdapter adapter) {
        for (Sent sent : mSent) {
            if (sent.adapter == adapter) {
                return sent;
            }
        }
        return null;
    }

    private void finish(Sent sent) {
        // Removing an absent entry does nothing and cleared timers are skipped, so a second call
        // on the same entry changes nothing.
        mSent.remove(sent);
        if (sent.timeout != null) {
            sent.timeout.invalidate();
            sent.timeout = null;
        }
        if (sent.death != null) {
            sent.death.invalidate();
            sent.death = null;
        }
    }
}
