/*
 * Schedules actions on a two-thread ScheduledThreadPoolExecutor and can move each run onto the
 * main thread through a Handler. Started jobs are indexed by tag so they can be cancelled as a
 * group. A Job is configured fluently, registers itself with the scheduler on start and removes
 * itself after a one-shot run. It is stopped through a volatile flag plus a cancel of its future,
 * so a run already queued on the main thread is still suppressed.
 */
package cn.soldalix.groups.utils.qrcode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.task.callback.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs actions later or repeatedly, on a background thread or on the main thread, and cancels
 * them by tag.
 * <p>
 * A job is built with {@link #newJob()}, given an action, a tag, a delay and optionally a repeat
 * interval, then started. {@link #cancel(String)} stops every job with that tag, pending or
 * repeating.
 */
public final class TaskScheduler {

    private static final String TAG = "TaskScheduler";

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * built instance.
     */
    private static volatile TaskScheduler instance;

    private static Context appContext;

    private final Handler mainHandler;

    private final ScheduledThreadPoolExecutor executor;

    /** Started jobs that have not finished, by tag. Guarded by this. */
    private final Map<String, List<Job>> jobs = new HashMap<String, List<Job>>();

    private TaskScheduler(@NonNull Context context) {
        // This Handler is bound to the main looper; runs of jobs marked onMainThread are posted
        // here.
        mainHandler = new Handler(context.getMainLooper());
        executor = new ScheduledThreadPoolExecutor(2);
    }

    /**
     * Must run before the first {@link #getInstance()}; MGApp calls it at start.
     */
    public static void init(@NonNull Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static TaskScheduler getInstance() {
        if (instance == null) {
            synchronized (TaskScheduler.class) {
                if (instance == null) {
                    // appContext is null until init runs, and the constructor then fails when it
                    // calls getMainLooper on it.
                    instance = new TaskScheduler(appContext);
                }
            }
        }
        return instance;
    }

    /** A new job, not yet started. */
    public Job newJob() {
        return new Job(this);
    }

    /**
     * Stops every job started with this tag: a pending one never runs, a repeating one runs no
     * more. A null tag does nothing.
     */
    public void cancel(String tag) {
        if (tag == null) {
            return;
        }
        List<Job> cancelled;
        synchronized (this) {
            // The list is taken out under the lock, but the jobs are stopped outside it, which
            // keeps the future cancels out of the synchronized section.
            cancelled = jobs.remove(tag);
        }
        if (cancelled != null) {
            for (Job job : cancelled) {
                job.stop();
            }
        }
    }

    private synchronized void add(Job job) {
        // Untagged jobs are not tracked, so they can never be cancelled.
        if (job.tag == null) {
            return;
        }
        List<Job> list = jobs.get(job.tag);
        if (list == null) {
            list = new ArrayList<Job>();
            jobs.put(job.tag, list);
        }
        list.add(job);
    }

    private synchronized void remove(Job job) {
        if (job.tag == null) {
            return;
        }
        List<Job> list = jobs.get(job.tag);
        if (list != null) {
            list.remove(job);
            if (list.isEmpty()) {
                jobs.remove(job.tag);
            }
        }
    }

    /**
     * One scheduled action. Settings take effect at {@link #start()}; a job starts once.
     * <ul>
     * <li>tag: setTag</li>
     * <li>delay before the first run: setDelay</li>
     * <li>interval between runs (with repeat()): setInterval</li>
     * <li>run on the main thread: onMainThread (the default is a background thread)</li>
     * <li>action: setAction</li>
     * <li>start: start</li>
     * </ul>
     */
    public static final class Job implements Runnable {

        private final TaskScheduler scheduler;
        private String tag;
        /**
         * The default is 0, which makes the first run due at once.
         */
        private long delayMillis;
        private long intervalMillis;
        private boolean repeat;
        private boolean mainThread;
        private Action action;
        private boolean started;
        private volatile boolean stopped;
        private ScheduledFuture<?> future;

        private Job(TaskScheduler scheduler) {
            this.scheduler = scheduler;
        }

        public Job setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Job setDelay(long delay, TimeUnit unit) {
            this.delayMillis = unit.toMillis(delay);
            return this;
        }

        /** Runs again after every interval until the job's tag is cancelled. */
        public Job repeat() {
            this.repeat = true;
            return this;
        }

        public Job setInterval(long interval, TimeUnit unit) {
            this.intervalMillis = unit.toMillis(interval);
            return this;
        }

        /** The action runs on the main thread. */
        public Job onMainThread() {
            this.mainThread = true;
            return this;
        }

        public Job setAction(Action action) {
            this.action = action;
            return this;
        }

        /**
         * Schedules the job. A job without an action, or one started before, is not scheduled
         * again.
         */
        public void start() {
            synchronized (this) {
                if (started || action == null) {
                    return;
                }
                started = true;
            }
            // The job is registered before it is scheduled, so a one-shot job that runs
            // immediately finds its entry when it removes itself.
            scheduler.add(this);
            // The job repeats only when repeat() was called and the interval is positive;
            // otherwise it runs once after the delay. With a fixed delay, the next run starts
            // intervalMillis after the previous executor run finished, so a main-thread post does
            // not delay it.
            if (repeat && intervalMillis > 0) {
                future = scheduler.executor.scheduleWithFixedDelay(this, delayMillis, intervalMillis,
                        TimeUnit.MILLISECONDS);
            } else {
                future = scheduler.executor.schedule(this, delayMillis, TimeUnit.MILLISECONDS);
            }
        }

        /** Called on the scheduler thread for every run. */
        @Override
        public void run() {
            // This is checked first because future is set only after scheduling, so cancel can run
            // while future is still null; the flag stops the job anyway.
            if (stopped) {
                return;
            }
            if (mainThread) {
                scheduler.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runAction();
                    }
                });
            } else {
                runAction();
            }
            // A one-shot job unregisters after its run. For a main-thread job this happens once
            // the action is posted, not after the action has run.
            if (!(repeat && intervalMillis > 0)) {
                scheduler.remove(this);
            }
        }

        private void runAction() {
            // This is checked again because a main-thread post queued before cancel would
            // otherwise still run the action.
            if (stopped) {
                return;
            }
            try {
                action.run();
            } catch (Throwable t) {
                // Catching everything keeps a repeating job alive, because a
                // ScheduledThreadPoolExecutor stops repeating a task whose run throws. It also
                // keeps the main thread from crashing.
                AppLogger.logError(TAG, "job " + tag + " failed", t);
            }
        }

        private void stop() {
            stopped = true;
            ScheduledFuture<?> f = future;
            if (f != null) {
                // Passing false lets a run already in progress finish. Later runs are cancelled,
                // and the stopped flag blocks any that are already queued.
                f.cancel(false);
            }
        }
    }
}
