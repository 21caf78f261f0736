package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;

/**
 * Sends queued ad requests one per schedule tick, the first tick coming the launch delay after
 * launch. Before a send the request's listener rules on it (DGAdRequest.Code). A sent request
 * loads its adapter and stays out until the adapter's result comes back through
 * onAdRequestLoaded / onAdRequestFailed, or its death timeout passes.
 */
public class DGAdRequestMgr {
    private static final long DEFAULT_SCHEDULE_INTERVAL = 1000;

    private static DGAdRequestMgr sInstance = null;
    private static DGAdRequestMgr sBannerInstance = null;

    private long mLaunchDelay = 0;
    private long mScheduleInterval = DEFAULT_SCHEDULE_INTERVAL;
    private final ArrayList<String> mPlacements = new ArrayList<>();
    private final ArrayList<DGAdRequest> mQueue = new ArrayList<>();
    private final ArrayList<Sent> mSent = new ArrayList<>();
    private boolean mLaunched = false;
    private boolean mPaused = false;
    private DGAdTimer mLaunchTimer = null;
    private DGAdTimer mScheduleTimer = null;

    /**
     * A sent request with the adapter it loads (the listener may detach it from the request) and
     * its timers.
     */
    private static class Sent {
        DGAdRequest request;
        DGAdAdapter adapter;
        DGAdTimer timeout;
        DGAdTimer death;
    }

    /**
     * The one manager every placement shares under the Min strategy.
     */
    public static synchronized DGAdRequestMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdRequestMgr();
        }
        return sInstance;
    }

    /**
     * The one manager banner placements share under the Max strategy.
     */
    public static synchronized DGAdRequestMgr getBannerInstance() {
        if (sBannerInstance == null) {
            sBannerInstance = new DGAdRequestMgr();
        }
        return sBannerInstance;
    }

    public DGAdRequestMgr() {
    }

    public void setLaunchDelay(long launchDelay) {
        mLaunchDelay = launchDelay;
    }

    /**
     * Takes effect at launch; 0 or less keeps the default of one second.
     */
    public void setScheduleInterval(long scheduleInterval) {
        mScheduleInterval = scheduleInterval > 0 ? scheduleInterval : DEFAULT_SCHEDULE_INTERVAL;
    }

    /**
     * Records a placement that uses this manager.
     */
    public void addPlacemnt(String placement) {
        if (!mPlacements.contains(placement)) {
            mPlacements.add(placement);
        }
    }

    /**
     * Only the first call starts the ticks.
     */
    public void launch() {
        if (mLaunched) {
            return;
        }
        mLaunched = true;
        DGAdLog.d("DGAdRequestMgr launch %s delay:%d interval:%d", mPlacements, mLaunchDelay, mScheduleInterval);
        mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
            @Override
            public void run(DGAdTimer timer) {
                mLaunchTimer = null;
                mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        onSchedule();
                    }
                }, mScheduleInterval, true);
                mScheduleTimer.scheduleNow();
                onSchedule();
            }
        }, mLaunchDelay, false);
        mLaunchTimer.scheduleNow();
        if (mPaused) {
            mLaunchTimer.pause();
        }
    }

    /**
     * Stops sending; requests already out keep their timeouts.
     */
    public void pause() {
        mPaused = true;
        if (mLaunchTimer != null) {
            mLaunchTimer.pause();
        }
        if (mScheduleTimer != null) {
            mScheduleTimer.pause();
        }
    }

    public void resume() {
        mPaused = false;
        if (mLaunchTimer != null) {
            mLaunchTimer.resume();
        }
        if (mScheduleTimer != null) {
            mScheduleTimer.resume();
        }
    }

    public void addRequest(DGAdRequest request) {
        mQueue.add(request);
    }

    /**
     * A queued or sent request has this id.
     */
    public boolean hasRequest(String requestId) {
        if (requestId == null) {
            return false;
        }
        for (DGAdRequest request : mQueue) {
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
     * A queued or sent request loads an ad of this type from this platform.
     */
    public boolean hasRequestAd(DGAdType adType, DGAdPlatform platform) {
        for (DGAdRequest request : mQueue) {
            if (isAd(request.getAdapter(), adType, platform)) {
                return true;
            }
        }
        for (Sent sent : mSent) {
            if (isAd(sent.adapter, adType, platform)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAd(DGAdAdapter adapter, DGAdType adType, DGAdPlatform platform) {
        return adapter != null && adapter.getAdType() == adType && adapter.getPlatform() == platform;
    }

    /**
     * Drops and invalidates every queued or sent request of this listener, without telling it.
     */
    public void cancelAllRequestByLisener(DGAdRequest.Listener listener) {
        for (int i = mQueue.size() - 1; i >= 0; i--) {
            if (mQueue.get(i).getLisener() == listener) {
                mQueue.remove(i).invalidate();
            }
        }
        for (int i = mSent.size() - 1; i >= 0; i--) {
            Sent sent = mSent.get(i);
            if (sent.request.getLisener() == listener) {
                finish(sent);
                sent.request.invalidate();
            }
        }
    }

    /**
     * The adapter of a sent request has loaded: its freeze is lifted and its listener told.
     */
    public void onAdRequestLoaded(DGAdAdapter adapter) {
        Sent sent = find(adapter);
        if (sent == null) {
            DGAdLog.e("onAdRequestLoaded: no request for %s", adapter.getPlatformId());
            return;
        }
        finish(sent);
        DGAdAdapter.onAdapterDidLoad(adapter);
        DGAdRequest.Listener listener = sent.request.getLisener();
        if (listener != null) {
            listener.onRequestLoaded(sent.request);
        }
    }

    /**
     * The adapter of a sent request has failed with error (a DGAdErrorCode name): the freeze
     * rules apply and its listener is told.
     */
    public void onAdRequestFailed(DGAdAdapter adapter, String error) {
        Sent sent = find(adapter);
        if (sent == null) {
            DGAdLog.e("onAdRequestFailed: no request for %s", adapter.getPlatformId());
            return;
        }
        finish(sent);
        DGAdErrorCode errorCode = DGAdErrorCode.UNSPECIFIED;
        for (DGAdErrorCode code : DGAdErrorCode.values()) {
            if (code.name().equals(error)) {
                errorCode = code;
            }
        }
        DGAdAdapter.onAdapterDidFailWithError(adapter, errorCode);
        DGAdRequest.Listener listener = sent.request.getLisener();
        if (listener != null) {
            listener.onRequestFailed(sent.request, error);
        }
    }

    /**
     * Sends the first queued request its listener lets go; skipped ones stay queued in order.
     */
    private void onSchedule() {
        for (int i = 0; i < mQueue.size(); ) {
            DGAdRequest request = mQueue.get(i);
            DGAdRequest.Listener listener = request.getLisener();
            if (listener == null || request.getAdapter() == null) {
                mQueue.remove(i);  // invalidated while queued
                continue;
            }
            DGAdRequest.Code code = listener.onRequestWillSent(request);
            if (DGAdRequest.Code.Skip == code) {
                i++;
                continue;
            }
            mQueue.remove(i);
            if (DGAdRequest.Code.Discard == code) {
                listener.onRequestDiscarded(request);
                continue;
            }
            send(request);
            return;
        }
    }

    private void send(final DGAdRequest request) {
        final Sent sent = new Sent();
        sent.request = request;
        sent.adapter = request.getAdapter();
        mSent.add(sent);
        DGAdLog.d("send request:%s %s", request.getRequestId(), sent.adapter.getPlatformId());
        if (request.getTimeout() > 0) {
            sent.timeout = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    sent.timeout = null;
                    DGAdRequest.Listener listener = request.getLisener();
                    if (listener != null) {
                        listener.onRequestTimeout(request);
                    }
                    // A listener that invalidated the request has given it up.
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
                    sent.death = null;
                    finish(sent);
                    DGAdRequest.Listener listener = request.getLisener();
                    if (listener != null) {
                        listener.onRequestDead(request);
                    }
                }
            }, request.getDeathTimeout(), false);
            sent.death.scheduleNow();
        }
        sent.adapter.loadAd();
    }

    private Sent find(DGAdAdapter adapter) {
        for (Sent sent : mSent) {
            if (sent.adapter == adapter) {
                return sent;
            }
        }
        return null;
    }

    private void finish(Sent sent) {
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
