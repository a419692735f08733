package com.solveno.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Creates a thread pool for background tasks */
public class BackgroundTasks {
    private static final int N_THREADS = 8;
    private static ExecutorService executorService;

    /**
     * Sends the runnable t task to be executed in a background thread.
     *
     * @param t
     */
    public static Future<?> execute(Runnable t) {
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(N_THREADS);
        }
        System.out.println("Background Task submitted");
        return executorService.submit(t);
    }

    private static ScheduledExecutorService commonScheduler;


    public static void schedule(Runnable command, long delay, TimeUnit unit) {
        if (commonScheduler == null) {
            //DONT create a pool of threads. Use single thread
            commonScheduler = Executors.newSingleThreadScheduledExecutor();
        }
        commonScheduler.schedule(command, delay, unit);
    }

    public static void scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        if (commonScheduler == null) {
            //DONT create a pool of threads. Use single thread
            commonScheduler = Executors.newSingleThreadScheduledExecutor();
        }

        commonScheduler.scheduleAtFixedRate(command, initialDelay, period, unit);
    }
}
