/*
 * Gives the SDK three ways to run work: a shared cached pool for short tasks, a new dedicated
 * thread for each long task, and the main looper's Handler for UI work. Every task is wrapped by
 * guard first, so no exception escapes it. Delayed tasks wait on a single scheduler thread and are
 * then handed to the cached pool, so a slow task never holds up the timer.
 */
package com.ctrip.ubt.mobile.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads of the SDK. Short tasks share an unbounded cached pool. Tasks that never return (the
 * Senders, Collector.SaveTask, BillQueue.BillSaveTask) get a thread of their own, so they can
 * neither starve nor block one another.
 */
public class UBTThreadPool {

    private static final String LOG_TAG = "UBTMobileAgent-UBTThreadPool";

    /**
     * One counter serves every thread the factory makes, whether pool, scheduler or dedicated, so
     * names such as UBTThreadPool-7 are unique within the process.
     */
    private static final AtomicInteger threadCount = new AtomicInteger(0);

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "UBTThreadPool-" + threadCount.incrementAndGet());
            // Daemon threads do not keep the process from exiting while tasks are still looping.
            thread.setDaemon(true);
            return thread;
        }
    };

    /**
     * A cached pool has no size cap: a task that finds no idle thread gets a new one, and idle
     * threads end after a minute.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(threadFactory);

    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);

    private UBTThreadPool() {
    }

    public static void execute(Runnable task) {
        execute(task, false);
    }

    /**
     * longRunning marks a task that never returns; it runs on its own thread.
     */
    public static void execute(Runnable task, boolean longRunning) {
        if (longRunning) {
            // Long tasks run at normal priority; they get a thread of their own, but their
            // priority is not raised.
            executeHighPriority(task, Thread.NORM_PRIORITY);
        } else {
            pool.execute(guard(task));
        }
    }

    /**
     * Runs the task on a new thread with the given java.lang.Thread priority (1-10, above 5 is
     * higher than normal).
     */
    public static void executeHighPriority(Runnable task, int threadPriority) {
        Thread thread = threadFactory.newThread(guard(task));
        // setPriority throws IllegalArgumentException for values outside 1 to 10, and this happens
        // before the thread starts.
        thread.setPriority(threadPriority);
        thread.start();
    }

    /**
     * Runs on the main thread (dialogs and toasts need it).
     */
    public static void post(Runnable task) {
        getMainHandler().post(guard(task));
    }

    /**
     * Runs on a pool thread, not the main thread, after delayMillis.
     */
    public static void postDelayed(final Runnable task, long delayMillis) {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // A delay of 0 or less still goes through the scheduler, and the task is handed
                // over as soon as possible.
                execute(task);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static Handler getMainHandler() {
        return MainHandlerHolder.INSTANCE;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * An exception escaping a thread would end the host app, so it is logged instead.
     */
    private static Runnable guard(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    LogCatUtil.e(LOG_TAG, "task exception", e);
                }
            }
        };
    }

    /**
     * Built on first use, once the main looper exists.
     */
    private static class MainHandlerHolder {
        private static final Handler INSTANCE = new Handler(Looper.getMainLooper());
    }
}
