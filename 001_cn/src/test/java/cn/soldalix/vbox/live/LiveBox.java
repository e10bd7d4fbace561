package cn.soldalix.vbox.live;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;


import cn.soldalix.vbox.host.MainLooper;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.HostMedia;
import cn.soldalix.vlive.provider.SydaVikService;


/**
 * The box of the live-video and speech tests: a V-screen model with the provider app (003)
 * installed as the start installs it, its storage mounted and its media files playing, a fresh
 * process's in-memory state, and bounded waits that run the main looper.
 */
final class LiveBox {
    static final String PROVIDER = "cn.soldalix.vlive.provider_v2";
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

    /** Points the app at a server, as the server-address screen stores it. */
    LiveBox pointAt(String url) {
        AppPreferences.setDomainConfigUrl(url);
        ServerUris.setBaseUrl(url);
        return this;
    }

    /** Installs the provider app with the given version code, as AppStart installs it. */
    void installProvider(int versionCode) {
        host.installService(PROVIDER, versionCode,
                new Intent("cn.soldalix.vlive.provider.SydaVikService").setPackage(PROVIDER),
                SydaVikService.class);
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
        installProvider(191224);
        startAsVScreen();
        MainLooper.until("the provider link", () -> MGApp.getInstance().screenHelper.getRemoteService() != null);
    }

}
