/*
 * Keeps one Runnable, tick, posted on a main-looper Handler, and records in nextTime when it is
 * due. This lets pause drop the post while keeping the deadline. Every tick goes through fire,
 * which posts the following tick before running the trigger. The fields have no synchronization,
 * and ticks run on the main thread.
 */
package com.lorvavex.mybuskaki.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Calls the trigger once every interval on the main thread, between resume and pause. The
 * countdown goes on in time while paused, so a resume after the interval has passed refreshes at
 * once.
 */
public class RefreshTimer {

    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks(tick) removes exactly this timer's posts.
     */
    private final Runnable tick = this::fire;
    private Runnable trigger;
    private boolean running = false;
    // elapsed realtime of the next trigger, 0 until the timer first starts
    private long nextTime = 0;

    /**
     * @param interval The interval in milliseconds.
     */
    public RefreshTimer(final long interval) {
        this.interval = interval;
    }

    /**
     * Set the task to call on every tick. It does not start the timer.
     *
     * @param trigger The task.
     */
    public void onTrigger(final Runnable trigger) {
        this.trigger = trigger;
    }

    /**
     * Stop the ticks until resumed. The time of the next tick is kept.
     */
    public void pause() {
        handler.removeCallbacks(tick);
        running = false;
    }

    /**
     * Resume the ticks if paused. A timer never started waits a full interval; a timer whose next
     * tick has passed while paused triggers at once.
     */
    public void resume() {
        if (running)
            return;
        running = true;
        // Zero marks a timer never scheduled, so it waits a full interval.
        if (nextTime == 0) {
            schedule(interval);
        } else {
            // With a 60000 ms interval, a pause 20 s into it and a resume 30 s later give a delay
            // of 10000 ms; a resume 50 s later gives -10000 and fires at once.
            final long delay = nextTime - SystemClock.elapsedRealtime();
            if (delay <= 0)
                fire();
            else
                schedule(delay);
        }
    }

    /**
     * Resume the ticks.
     *
     * @param restart True to start a full interval from now without triggering, e.g. right after
     *                a refresh was done; false to resume like resume().
     */
    public void resume(final boolean restart) {
        if (!restart) {
            resume();
            return;
        }
        // Removed first because the timer may already be running, and a second post would give two
        // ticks per interval.
        handler.removeCallbacks(tick);
        running = true;
        schedule(interval);
    }

    /**
     * Trigger a refresh now and start a full interval, whether the timer was running or not.
     */
    public void reset() {
        // Any pending tick is removed so fire's new post is the only one; running is set so a
        // later resume does not post another.
        handler.removeCallbacks(tick);
        running = true;
        fire();
    }

    private void schedule(final long delay) {
        // nextTime is stored with every post so resume can work out the remaining delay after a
        // pause.
        nextTime = SystemClock.elapsedRealtime() + delay;
        handler.postDelayed(tick, delay);
    }

    private void fire() {
        // the next tick is scheduled first, so a trigger that pauses the timer stops it
        schedule(interval);
        // runSafe logs an exception from the trigger, so the tick already posted still comes.
        if (trigger != null)
            TaskHelper.runSafe(trigger);
    }
}
