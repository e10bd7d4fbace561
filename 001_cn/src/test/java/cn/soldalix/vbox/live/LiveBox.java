/*
 * Prepares the host side for the live tests and brings the stream provider online in a fixed
 * order. The constructor mounts storage and installs media playback. installProvider waits for the
 * provider link's pending recheck job, then installs the provider at version 191224. It runs that
 * job at once instead of waiting 30 s, and waits until both the live worker and the bound remote
 * service exist.
 */
package cn.soldalix.vbox.live;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;


import cn.soldalix.vbox.host.MainLooper;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.HostMedia;


/**
 * The box of the live-video and speech tests: its storage mounted and its media files playing, a
 * fresh process's in-memory state, and bounded waits that run the main looper. Created on the
 * V-screen model (ModelRunner, LIANGZUAN.VSCREEN), MGApp.onCreate has started the live worker and
 * the provider link, whose first check finds no provider (003 is installed later, as the start
 * installs it).
 */
public final class LiveBox {
    /**
     * Package-visible so tests can install other provider versions directly.
     */
    final AndroidHost host = new AndroidHost();

    /** The box's storage is mounted and its media files play. */
    public LiveBox() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HostMedia.install();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The provider link's next check, which PlayerHolder schedules 30 s on while it is not bound. */
    static TaskScheduler.Job providerRecheck() throws InterruptedException {
        // Returns the first job tagged SydaVikProviderHelper. A caller that needs the next recheck
        // must call this again after running the previous job.
        MainLooper.until("the provider link's recheck", () -> !AndroidHost.jobs("SydaVikProviderHelper").isEmpty());
        return AndroidHost.jobs("SydaVikProviderHelper").get(0);
    }

    /**
     * 003 is installed, and the provider link's recheck, when its 30 s are up, binds it; the live
     * worker MGApp started is up.
     */
    public void installProvider() throws InterruptedException {
        // The job is taken before the install, so that running it is the check that finds the new
        // package.
        TaskScheduler.Job recheck = providerRecheck();
        host.installProvider(191224);
        // Running the job directly skips its 30 s delay.
        recheck.run();
        MainLooper.until("the live worker and the provider link", () -> MGApp.getInstance().vLiveWorkerService != null
                && MGApp.getInstance().screenHelper.getRemoteService() != null);
    }
}
