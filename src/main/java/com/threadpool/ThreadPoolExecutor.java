/*
 * Creates one cached thread pool on first request and hands that same instance to every later
 * caller; the synchronized getter stops two first callers from each creating one.
 */
package com.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one pool for background work.
 */
public class ThreadPoolExecutor {
    private static ExecutorService threadPool;

    public static synchronized ExecutorService getThreadPool() {
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        return threadPool;
    }
}
