/*
 * Gives a lazily created shared instance: install hands the context and config to
 * BlockCanaryConfig.init, then returns that instance, whose start only writes an info log line.
 */
package app.blockcanary;

import android.content.Context;
import android.util.Log;

/**
 * Block log
 */
public final class BlockCanary {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile BlockCanary instance;

    private BlockCanary() {
    }

    /**
     * 配置blockcanary
     */
    public static BlockCanary install(Context context, BlockCanaryConfig config) {
        BlockCanaryConfig.init(context, config);
        return getInstance();
    }

    public static BlockCanary getInstance() {
        // The first check skips locking once created, and the second check stops two threads that
        // raced past the first from each building an instance.
        if (instance == null) {
            synchronized (BlockCanary.class) {
                if (instance == null) {
                    instance = new BlockCanary();
                }
            }
        }
        return instance;
    }

    /**
     * 开始
     */
    public void start() {
        Log.i("BlockCanary-no-op", "start");
    }

}
