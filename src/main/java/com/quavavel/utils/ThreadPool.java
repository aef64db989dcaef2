package com.quavavel.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fire-and-forget background work. execute never blocks, so tasks may submit further tasks.
 */
public class ThreadPool {
    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ThreadPool");
            t.setDaemon(true);
            return t;
        }
    });

    public static void execute(Runnable task) {
        pool.execute(task);
    }
}
