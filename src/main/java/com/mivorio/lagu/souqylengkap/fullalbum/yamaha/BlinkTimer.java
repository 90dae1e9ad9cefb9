/*
 * Repeats an action on the main thread every half second from start until stop, using a
 * self-rescheduling Runnable on a main-looper Handler.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every INTERVAL_MS while started.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public final void run() {
                action.run();
                // Rescheduled after the action has run, so ticks go on until stop removes the
                // pending one.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * The first tick comes one interval after the call; starting again restarts the count.
     */
    public void start() {
        // Removing first keeps a second start from running two chains of ticks at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
