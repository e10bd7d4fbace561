package cn.soldalix.vbox.live;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.autorecord.AutoRecordScheduler;
import app.mqtt.MqttManager2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.HostMedia;
import cn.soldalix.vlive.provider.SydaVikService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The box of the live-video and speech tests: a V-screen model with the provider app (003)
 * installed as the start installs it, its storage mounted and its media files playing, a fresh
 * process's in-memory state, and bounded waits that run the main looper.
 */
final class LiveBox {
    static final String PROVIDER = "cn.soldalix.vlive.provider_v2";
    static final String V_SCREEN_MODEL = "LIANGZUAN.VSCREEN";

    final AndroidHost host = new AndroidHost();

    /**
     * What a new process starts with: Robolectric keeps static state between tests, so the
     * in-memory session, the recording schedule (its handler thread belongs to the last test) and
     * the cached storage directory are dropped.
     */
    LiveBox() throws IllegalAccessException {
        UserInfo userInfo = UserInfo.getInstance();
        for (Field f : UserInfo.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(userInfo, null);
            }
        }
        VBoxConfig.get().setVbox(null);
        VBoxConfig.get().setMainVVisionDevice(null);
        ReflectionHelpers.setStaticField(VBoxManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AutoRecordScheduler.class, "scheduler", null);
        ReflectionHelpers.setStaticField(MGApp.class, "vboxDir", null);
        AutoRecordScheduler.pushUrls.clear();
        AutoRecordScheduler.pushAddress = null;
        MqttManager2.playIds.clear();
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
        until("the live worker", () -> MGApp.getInstance().vLiveWorkerService != null);
    }

    /** A V-screen box whose provider link is up. */
    void startAsVScreenWithProvider() throws InterruptedException {
        installProvider(191224);
        startAsVScreen();
        until("the provider link", () -> MGApp.getInstance().screenHelper.getRemoteService() != null);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Moves the clock on, running what falls due on the main looper and the handler threads. */
    static void advance(Duration duration) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
