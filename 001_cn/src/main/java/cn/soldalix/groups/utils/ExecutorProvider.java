/*
 * Singleton held in a nested holder class, created once by class initialization on the first
 * getInstance call; each newThreadPool call returns a new fixed-size pool.
 */
package cn.soldalix.groups.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorProvider {

    private ExecutorProvider() {
    }

    public static ExecutorProvider getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public ExecutorService newThreadPool(int nThreads) {
        return Executors.newFixedThreadPool(nThreads);
    }

    private static class SingletonHolder {
        private static ExecutorProvider INSTANCE = new ExecutorProvider();
    }
}
