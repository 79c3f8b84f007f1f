/*
 * Repeats a task on the main looper. start posts the loop after 500 ms, and each run calls the
 * task and then reposts itself, until stop removes it.
 */
package com.mivorio.dev540217.app739743;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread until stopped; the screens blink the elapsed time
 * with it while playback is paused.
 */
public class BlinkHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the task runs means a slow task pushes later ticks back rather than
            // piling them up.
            handler.postDelayed(this, 500);
        }
    };

    public BlinkHandler(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the cycle again; a running cycle is replaced, never doubled. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, 500);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
