package cn.soldalix.vbox.live;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;


import cn.soldalix.vbox.host.MainLooper;
import cn.soldalix.groups.MGApp;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.HostMedia;


/**
 * The box of the live-video and speech tests: a V-screen model with the provider app (003)
 * installed as the start installs it, its storage mounted and its media files playing, a fresh
 * process's in-memory state, and bounded waits that run the main looper.
 */
final class LiveBox {
    static final String V_SCREEN_MODEL = "LIANGZUAN.VSCREEN";

    final AndroidHost host = new AndroidHost();

    /** The box's storage is mounted and its media files play. */
    LiveBox() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HostMedia.install();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The box is a V-screen model: MGApp.onCreate has run with the host's model, and on this
     * model the one thing it does besides is initScreenHelper (live worker and provider link),
     * which runs now, once the test has installed the provider.
     */
    void startAsVScreen() throws InterruptedException {
        ShadowBuild.setModel(V_SCREEN_MODEL);
        ReflectionHelpers.callInstanceMethod(MGApp.getInstance(), "initScreenHelper");
        MainLooper.until("the live worker", () -> MGApp.getInstance().vLiveWorkerService != null);
    }

    /** A V-screen box whose provider link is up. */
    void startAsVScreenWithProvider() throws InterruptedException {
        host.installProvider(191224);
        startAsVScreen();
        MainLooper.until("the provider link", () -> MGApp.getInstance().screenHelper.getRemoteService() != null);
    }

}
