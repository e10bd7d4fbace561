/*
 * Puts the app into a new-process state for the session tests. pointAt stores a server address in
 * AppPreferences and then calls newProcess. newProcess clears in-memory statics through
 * NewProcess.reset and applies the stored address to ServerUris again. launch builds and sets up
 * VBoxActivity, and advanceUntil moves the looper clock on while answers arrive on other threads.
 * Tests call pointAt before launch, and call newProcess again whenever a restart should pick up
 * state that was already stored.
 */
package cn.soldalix.vbox.session;

import cn.soldalix.vbox.host.MainLooper;
import cn.soldalix.vbox.host.NewProcess;

import android.app.Application;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.vbox.main.VBoxActivity;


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
    static void newProcess() throws IllegalAccessException, InterruptedException {
        NewProcess.reset();
        // setBaseUrl is only called when the stored address is non-empty and is a valid URL.
        // Otherwise ServerUris is left as the reset left it.
        String configUrl = AppPreferences.getDomainConfigUrl();
        if (StringUtils.isNotEmpty(configUrl) && StringUtils.isValidUrl(configUrl)) {
            ServerUris.setBaseUrl(configUrl);
        }
    }

    /** Points the app at a server, as the server-address screen stores it, in a new process. */
    static void pointAt(String url) throws IllegalAccessException, InterruptedException {
        // The order matters: newProcess reads the address back from AppPreferences, so the address
        // has to be stored first.
        AppPreferences.setDomainConfigUrl(url);
        newProcess();
    }

    static VBoxActivity launch() {
        return Robolectric.buildActivity(VBoxActivity.class).setup().get();
    }

    /**
     * Moves the clock on a second at a time, for at most max, until the condition holds (the
     * answers of the box's requests come back on other threads, in real time).
     */
    static void advanceUntil(String what, Duration max, BooleanSupplier condition) throws InterruptedException {
        // Each pass advances 1 s and stops as soon as the condition holds, so a max of 32 s allows
        // at most 32 advances. getSeconds drops any fraction, so a max under 1 s makes no advance.
        for (long s = 0; s < max.getSeconds() && !condition.getAsBoolean(); s++) {
            MainLooper.advance(Duration.ofSeconds(1));
        }
        // A final bounded wait, labelled with what, still passes a condition that is met just
        // after the last advance.
        MainLooper.until(what, condition);
    }
}
