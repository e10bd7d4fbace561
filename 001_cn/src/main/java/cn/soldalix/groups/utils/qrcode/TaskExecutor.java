/*
 * Holds one process-wide pair of a main-thread Handler and a bounded thread pool, created lazily
 * on the first getInstance from the Context given to setApplication. submit runs a BackgroundTask
 * on the pool, and BackgroundTask sends its start and finish hooks back through runOnMainThread.
 */
package cn.soldalix.groups.utils.qrcode;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

    private static Context appContext;

    private final Handler mainHandler;

    private final ExecutorService executor;

    private static volatile TaskExecutor instance;

    private TaskExecutor(@NonNull Context context) {
        mainHandler = new Handler(context.getMainLooper());
        // Four core threads and at most eight, with extra threads retiring after four idle
        // seconds. The queue holds 30, and threads beyond four start only once it is full, so a
        // 39th pending task while all eight are busy is rejected by the default policy with
        // RejectedExecutionException.
        executor = new ThreadPoolExecutor(
                4,
                4 * 2,
               4,
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(30));
    }

    /**
     * Must run before the first getInstance, since the constructor takes its main looper from this
     * context.
     */
    public static void setApplication(@NonNull Application app) {
        appContext = app;
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor(appContext);
                }
            }
        }
        return instance;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Future<?> submit(@NonNull BackgroundTask task) {
        return executor.submit(task);
    }

    public void runOnMainThread(Runnable runnable) {
        // Off the main thread the runnable is queued on the main looper; on the main thread it
        // runs at once, inline.
        if ((Looper.myLooper() != Looper.getMainLooper())) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
