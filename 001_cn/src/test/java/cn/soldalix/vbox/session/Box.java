package cn.soldalix.vbox.session;

import cn.soldalix.vbox.host.NewProcess;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.mqtt.MqttManager2;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.vbox.main.VBoxActivity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The box of these tests: a fresh process's in-memory state, the server address set as the
 * server-address screen sets it, the launcher activity, and a bounded wait that runs the main
 * looper.
 */
final class Box {
    private Box() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What a new process starts with: Robolectric keeps static state between tests, so the
     * in-memory session (UserInfo, VBoxConfig, the VBoxManager singleton, the played ids) is
     * emptied, and ServerUris takes the stored server address as its static block does at class
     * load.
     */
    static void newProcess() throws IllegalAccessException {
        NewProcess.reset();
        String configUrl = AppPreferences.getDomainConfigUrl();
        if (StringUtils.isNotEmpty(configUrl) && StringUtils.isValidUrl(configUrl)) {
            ServerUris.setBaseUrl(configUrl);
        }
    }

    /** Points the app at a server, as the server-address screen stores it, in a new process. */
    static void pointAt(String url) throws IllegalAccessException {
        AppPreferences.setDomainConfigUrl(url);
        newProcess();
    }

    static VBoxActivity launch() {
        return Robolectric.buildActivity(VBoxActivity.class).setup().get();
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

    /**
     * Moves the clock on a second at a time, for at most max, until the condition holds (the
     * answers of the box's requests come back on other threads, in real time).
     */
    static void advanceUntil(String what, Duration max, BooleanSupplier condition) throws InterruptedException {
        for (long s = 0; s < max.getSeconds() && !condition.getAsBoolean(); s++) {
            advance(Duration.ofSeconds(1));
        }
        until(what, condition);
    }

    /** The starts the app asked for, of the given service. */
    static List<Intent> starts(Class<?> service) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                found.add(intent);
            }
        }
        return found;
    }
}
