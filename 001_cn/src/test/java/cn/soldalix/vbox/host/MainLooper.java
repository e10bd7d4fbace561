/*
 * Gives tests two waits: one polls a condition while idling the main looper and fails after 10 s
 * of wall-clock time, and the other advances the looper clock by a set duration.
 */
package cn.soldalix.vbox.host;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The tests' waits on the app's main looper. */
public final class MainLooper {
    private MainLooper() {
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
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
    public static void advance(Duration duration) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // The pause gives threads that run in real time a moment to post back before the final
        // idle runs what they posted.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
