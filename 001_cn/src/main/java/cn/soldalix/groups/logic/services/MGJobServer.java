/*
 * Keeps CoreService running by restarting it from a periodic job. onCreate registers job 1 with
 * JobScheduler as periodic and persisted. Each time the job runs, onStartJob stops and restarts
 * CoreService, then reports the work as finished.
 */
package cn.soldalix.groups.logic.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.soldalix.groups.utils.AppLogger;

/**
 * Job 处理
 * 当需要在一定的条件下触发特定的逻辑,才需要使用
 */
@TargetApi(21)
public class MGJobServer extends JobService {
    private boolean debugLog = true;

    /**
     * Scheduling under the fixed id 1 replaces any job already registered with that id, so
     * repeated onCreate calls do not add jobs. The 180000 ms period asks for a run every three
     * minutes. Any exception is caught and only printed.
     */
    @TargetApi(21)
    public void scheduleJob() {
        try {
            ComponentName componentName = new ComponentName(getPackageName(), MGJobServer.class.getName());
            JobInfo.Builder builder = new JobInfo.Builder(1, componentName);
            // NETWORK_TYPE_NONE sets no network condition, so the job runs with or without a
            // connection.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            builder.setPeriodic(3 * 60 * 1000);
            builder.setPersisted(true);
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (debugLog) AppLogger.debug("MGJobServer", "onCreate");
        scheduleJob();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (debugLog) AppLogger.debug("MGJobServer", "onStartJob");

        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // The connection state is only logged; the restart below happens either way.
        boolean isConnected = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        if (debugLog) AppLogger.debug("MGJobServer", "net work is:" + isConnected);
        // Stopping before starting forces CoreService to be created again, not just to receive
        // another start command.
        stopService(new Intent(this, CoreService.class));
        if (debugLog) AppLogger.debug("MGJobServer", "stop service");
        startService(new Intent(this, CoreService.class));
        if (debugLog) AppLogger.debug("MGJobServer", "start service");
        // false tells the scheduler the run is already complete, so no jobFinished call follows.
        return false;
    }

    /**
     * false means an interrupted run is not retried; the periodic schedule continues.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (debugLog) AppLogger.debug("MGJobServer", "onStopJob");
        stopService(new Intent(this, CoreService.class));
        return false;
    }
}
