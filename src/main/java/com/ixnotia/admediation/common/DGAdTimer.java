package com.ixnotia.admediation.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A one-shot or repeating timer on the main looper. pause keeps the time left, and resume waits
 * only that long. A fired one-shot timer, like an invalidated one, is no longer valid.
 */
public class DGAdTimer {

    public interface TimerRunnable {
        void run(DGAdTimer timer);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TimerRunnable mTarget;
    private final long mInterval;
    private final boolean mRepeats;
    private boolean mValid = true;
    private boolean mPaused = false;
    private boolean mScheduled = false;
    private long mFireAt = 0;
    private long mLeft;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mScheduled = false;
            if (!mValid) {
                return;
            }
            // The next round is set before the target runs, so the target may invalidate it.
            if (mRepeats) {
                post(mInterval);
            } else {
                mValid = false;
            }
            mTarget.run(DGAdTimer.this);
        }
    };

    public DGAdTimer(TimerRunnable target, long ms, boolean repeats) {
        mTarget = target;
        mInterval = Math.max(0, ms);
        mRepeats = repeats;
        mLeft = mInterval;
    }

    /**
     * Starts the full interval from now.
     */
    public void scheduleNow() {
        if (!mValid) {
            return;
        }
        cancel();
        mPaused = false;
        post(mInterval);
    }

    public void pause() {
        if (!mValid || mPaused) {
            return;
        }
        mPaused = true;
        if (mScheduled) {
            mLeft = Math.max(0, mFireAt - SystemClock.uptimeMillis());
            cancel();
        }
    }

    public void resume() {
        if (!mValid || !mPaused) {
            return;
        }
        mPaused = false;
        post(mLeft);
    }

    public void invalidate() {
        mValid = false;
        cancel();
    }

    public boolean isValid() {
        return mValid;
    }

    public boolean isPaused() {
        return mPaused;
    }

    private void post(long delay) {
        mFireAt = SystemClock.uptimeMillis() + delay;
        mScheduled = true;
        mHandler.postDelayed(mTick, delay);
    }

    private void cancel() {
        mHandler.removeCallbacks(mTick);
        mScheduled = false;
    }
}
