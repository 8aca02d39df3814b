/*
 * Runs tasks on a shared background pool or on the current thread, wrapping both so an Exception
 * from a task is logged instead of thrown.
 */
package com.lorvavex.mybuskaki.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskHelper {

    // shared background executor, its threads are created on demand and reused
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Run the task on a background thread. An exception thrown by the task is logged.
     *
     * @param task The task.
     */
    public static void execute(final Runnable task) {
        // The task is wrapped in runSafe so its exception is logged rather than reaching the pool
        // thread.
        executor.execute(() -> runSafe(task));
    }

    /**
     * Run the task at once on the calling thread. An exception thrown by the task is logged and
     * not rethrown.
     *
     * @param task The task.
     */
    public static void runSafe(final Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            // Only Exception is caught; an Error still propagates.
            Logger.error(e);
        }
    }
}
