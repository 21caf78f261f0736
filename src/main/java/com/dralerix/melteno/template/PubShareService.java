package com.dralerix.melteno.template;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the game handler that the bridge posts its work to.
 */
public final class PubShareService {
    private static final PubShareService sInstance = new PubShareService();

    private final GameHandler mGameHandler = new GameHandler();

    public static PubShareService getInstance() {
        return sInstance;
    }

    public GameHandler getGameHandler() {
        return mGameHandler;
    }

    /**
     * Runs what it is handed on the main looper, after the caller returns.
     */
    public static final class GameHandler extends Handler {
        GameHandler() {
            super(Looper.getMainLooper());
        }

        public void loadHandlerPostMethod(Runnable runnable) {
            post(runnable);
        }
    }
}
