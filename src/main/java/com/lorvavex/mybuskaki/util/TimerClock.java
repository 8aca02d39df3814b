/*
 * Keeps at most one repeating task alive at a time. schedule always cancels the current Timer
 * before it builds a new daemon Timer, and cancel drops the Timer. Both methods are synchronized
 * on the instance, so a schedule on one thread and a cancel on another cannot interleave.
 */
package com.lorvavex.mybuskaki.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task repeatedly on a background thread until cancelled.
 */
public class TimerClock {

    private Timer timer;

    /**
     * Run the task repeatedly, replacing any task scheduled before. The first run comes after
     * delay + offset milliseconds, then each one period milliseconds after the previous run. An
     * exception thrown by the task is logged and does not stop the later runs.
     *
     * @param task The task.
     * @param delay The delay in milliseconds before the first run.
     * @param offset Further milliseconds added to the first delay.
     * @param period The interval in milliseconds between runs.
     */
    public synchronized void schedule(final Runnable task, final long delay, final long offset, final long period) {
        // Cancelling first makes a second schedule replace the earlier task rather than add to it.
        // A cancelled java.util.Timer accepts no new tasks, which is why a fresh Timer is created
        // on the next line.
        cancel();
        timer = new Timer("TimerClock", true);
        // A negative delay + offset is clamped to 0, because Timer.schedule rejects a negative
        // delay. For example, delay 100 with offset -300 gives -200, so the first run starts at
        // once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TaskHelper.runSafe(task);
            }
        }, Math.max(delay + offset, 0), period);
    }

    /**
     * Stop the runs. Calling it again, or before schedule, does nothing.
     */
    public synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
