/*
 * Runs the action, then reposts the same Runnable after interval milliseconds while running is
 * true, so the repeat loop lives entirely on the main thread's Handler.
 */
package com.syvitix.music.inna;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action repeatedly on the main thread, every interval milliseconds, while running is
 * set. The owner starts it by posting runnable with the interval and setting running, and stops
 * it by removing runnable from handler and clearing running.
 */
public class BlinkHelper {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    int interval = 500;
    boolean running;

    public BlinkHelper(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action runs, so clearing running stops the next repost even if
                // a run is already queued.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
