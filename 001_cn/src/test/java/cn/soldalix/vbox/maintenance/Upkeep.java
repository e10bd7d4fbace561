/*
 * Gives the maintenance tests one way to run the box: a fresh AndroidHost per instance, readers of
 * what the app started and sent, and two loops that step the main looper's clock. Service starts
 * and alarms do not run by themselves here, so each step calls deliverStartedServices and
 * fireDueAlarms before idling the looper. The short real sleeps let the app's worker threads catch
 * up. startedActivities drains the shadow's queue, so a second call returns only newer starts.
 */
package cn.soldalix.vbox.maintenance;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.soldalix.vbox.host.AndroidHost;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The box of the maintenance tests: its storage mounted, the server address set as the
 * server-address screen sets it, the host that hands service starts and alarms on, and bounded
 * waits that move the clock.
 */
final class Upkeep {
    final AndroidHost host = new AndroidHost();

    Upkeep() {
        // the box's storage (Robolectric starts with it removed)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Moves the clock on a second at a time, handing service starts and due alarms on, until the
     * condition holds, for at most max of the clock (and 10 s of real time more).
     */
    void until(String what, Duration max, BooleanSupplier condition) throws InterruptedException {
        // Fails only when both max of clock and 10 s of real time are spent: e.g. with max 5 s,
        // the first five passes move one second each, later passes 50 ms, until the real-time
        // limit also passes.
        long end = System.currentTimeMillis() + 10000;
        for (long s = 0; !condition.getAsBoolean(); s++) {
            if (s >= max.getSeconds() && System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            host.deliverStartedServices();
            host.fireDueAlarms();
            shadowOf(Looper.getMainLooper()).idleFor(s < max.getSeconds() ? Duration.ofSeconds(1) : Duration.ofMillis(50));
            Thread.sleep(s < max.getSeconds() ? 20 : 50);
        }
    }

    /** Moves the clock on a second at a time, handing service starts and due alarms on. */
    void advance(Duration duration) throws InterruptedException {
        for (long s = 0; s < duration.getSeconds(); s++) {
            host.deliverStartedServices();
            host.fireDueAlarms();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        // One more hand-on after the last second, so a start queued during it is not left waiting.
        host.deliverStartedServices();
    }

    static int startedServices(Class<?> service) {
        return AndroidHost.starts(service).size();
    }

    /** The activities the app started, in order (the host's record). */
    static List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            started.add(intent);
        }
        return started;
    }

    /** The broadcasts the app sent with the given action (the host's record). */
    static List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
