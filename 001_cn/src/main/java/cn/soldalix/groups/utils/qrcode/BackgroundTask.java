/*
 * Runs a task body on a worker thread at background priority, with onStart and onFinish hooks sent
 * to the main thread through TaskExecutor. A Throwable from doInBackground reaches onError on the
 * worker thread, and onFinish is still sent afterwards.
 */
package cn.soldalix.groups.utils.qrcode;

import android.os.Process;

public abstract class BackgroundTask implements Runnable {



    protected void onError(Throwable e) {

    }



    protected void onStart() {

    }

    protected abstract void doInBackground();

    protected void onFinish() {

    }

    @Override
    public void run() {

        // Posted, not awaited, so doInBackground may begin before onStart has run.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });

        try {

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            doInBackground();

        } catch (Throwable e) {
            onError(e);

        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onFinish();
            }
        });

    }

    protected void runOnMainThread(Runnable runnable) {

        TaskExecutor.getInstance().runOnMainThread(runnable);

    }
}
