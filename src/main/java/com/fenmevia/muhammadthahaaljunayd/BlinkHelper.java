/*
 * A single self-reposting Runnable drives the ticks: start posts it once after the interval, each
 * run calls the action and posts itself again, and stop clears running and removes whatever post
 * is pending.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread between start and stop.
 */
public class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkHelper(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Guards against a second chain of posts, which would double the tick rate.
        if (running) return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
