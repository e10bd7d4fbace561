/*
 * Wraps a ThreadPoolExecutor that is built on the first execute or submit call and rebuilt
 * whenever the current one has been shut down or has terminated, so callers never create it
 * themselves. Both entry points run ensureExecutor before handing the task to whichever executor
 * is current.
 */
package cn.soldalix.groups.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BoundedThreadPool {
    /**
     * Volatile so that the unlocked first check in ensureExecutor sees an executor built by
     * another thread.
     */
    private volatile ThreadPoolExecutor executor;
    private int corePoolSize;
    private int maxPoolSize;
    private static final long KEEP_ALIVE_TIME = 3 * 1000;  // 3s

    public BoundedThreadPool(int corePoolSize, int maxPoolSize) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
    }

    private void ensureExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            // The lock is the class object, so every instance shares it; the second check inside
            // stops two racing threads from each building an executor.
            synchronized (BoundedThreadPool.class) {
                if (executor == null || executor.isShutdown() || executor.isTerminated()) {
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    // This queue has no capacity limit, so ThreadPoolExecutor queues tasks once
                    // corePoolSize threads are busy and does not add threads up to maxPoolSize;
                    // DiscardPolicy drops only tasks the executor refuses.
                    BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<Runnable>();
                    ThreadFactory threadFactory = Executors.defaultThreadFactory();
                    RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardPolicy();
                    executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, KEEP_ALIVE_TIME, unit, workQueue, threadFactory, handler);
                }
            }
        }
    }

    public void execute(Runnable task) {
        ensureExecutor();
        executor.execute(task);
    }

    public Future submit(Runnable task) {
        ensureExecutor();
        return executor.submit(task);
    }
}
