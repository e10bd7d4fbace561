/*
 * Runs a LiveServer plus a thread pool for tasks built on the a_2 class from org.ffmpeg.android.
 * onCreate starts the LiveServer, then creates the pool and queues installFfmpeg. executeCommand,
 * pushAvStream and cpAvStream each submit a task that builds a new a_2 on the app data directory
 * and calls one of its methods with the caller's commands. The push and cp tasks keep their
 * Future, so a new request cancels the previous one of the same kind. Bound clients reach the
 * service through LocalBinder.
 */
package cn.soldalix.groups.logic.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import app.vlive.server.LiveServer;

import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ffmpeg.android.a_2;

public class VLiveWorkerService extends Service {

    private final IBinder binder = new LocalBinder();
    private LiveServer liveServer;
    /**
     * One Future is held per stream kind; only the most recent submission can be cancelled through
     * it.
     */
    private Future<?> pushFuture;
    private Future<?> cpFuture;

    private ExecutorService executor = null;


    private void initExecutor() {
        // Four core threads, up to eight in all, with idle extra threads ending after 4 seconds.
        // Extra threads start only once the 30-slot queue is full, and a submission beyond 8
        // running plus 30 queued tasks is rejected with RejectedExecutionException.
        if (executor == null) {
            executor = new ThreadPoolExecutor(4, 8, 4, TimeUnit.SECONDS,
                    new LinkedBlockingDeque<Runnable>(30));
        }
    }

    private void installFfmpeg() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    String currentVersion = AppPreferences.getFfmpegVersion(VLiveWorkerService.this);
                    // reinstall the binaries unless the stored version is current
                    boolean update = !("4.1.1".equals(currentVersion));
                    a_2 ffmpeg = new a_2(VLiveWorkerService.this, new File(getApplicationInfo().dataDir), update);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        liveServer = new LiveServer();
        liveServer.attach(this);
        liveServer.startServer();
        // The executor has to exist before installFfmpeg, which submits to it.
        initExecutor();
        installFfmpeg();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (!StringUtils.isNotEmpty(action)) return START_STICKY;
            switch (action) {
                case "cn.soldalix.vbox.PUSH_AV_STREAM":
                    break;
                case "cn.soldalix.vbox.CP_AV_STREAM":
                    break;
                default:
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        liveServer.destroy();
    }

    public void killProcess(Process process) {
        // Strips the text around the pid, so a toString of the form "Process[pid=1234]" is passed
        // on as "1234".
        if (process != null)
            a_2.a(process.toString().replace("Process[pid=", "").replace("]", ""), false, false);
    }

    /**
     * Its Future is not kept, so these tasks cannot be cancelled here, and several can run at
     * once.
     */
    public void executeCommand(final Object[] commands, final String remark, final String hash, final org.ffmpeg.android.b_2.a_2 process) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    a_2 ff = new a_2(VLiveWorkerService.this, new File(getApplicationInfo().dataDir));
                    ff.a(commands, remark, hash, process);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public LiveServer getProcessHelper() {
        return liveServer;
    }

    public void pushAvStream(final Object[] commands, final String remark, final String hash,
                             final org.ffmpeg.android.b_2.a_2 file) {

        // cancel(true) interrupts the previous push task if it is running; the
        // InterruptedException is caught and printed inside the task.
        if (pushFuture != null) pushFuture.cancel(true);
        pushFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    a_2 ff = new a_2(VLiveWorkerService.this, new File(getApplicationInfo().dataDir));
                    ff.c(commands, remark, hash, file);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void cpAvStream(final Object[] commands, final String remark, final String hash,
                           final org.ffmpeg.android.b_2.a_2 file) {
        // Same cancel-then-submit pattern as pushAvStream, tracked separately in cpFuture.
        if (cpFuture != null) cpFuture.cancel(true);
        cpFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    a_2 ff = new a_2(VLiveWorkerService.this, new File(getApplicationInfo().dataDir));
                    ff.b(commands, remark, hash, file);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public class LocalBinder extends Binder {

        public VLiveWorkerService getService() {
            return VLiveWorkerService.this;
        }
    }
}
