/*
 * Shared helpers for the screen tests. prepare mounts external storage and stores a server address
 * on a loopback port where nothing listens. run and runUntil advance the main looper in 50 ms
 * steps and sleep 10 ms of real time between steps, so that background threads can move on. tab
 * switches the ViewPager and returns the fragment for that page.
 */
package cn.soldalix.vbox.screens;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

import cn.soldalix.vbox.R;
import cn.soldalix.vbox.main.VBoxActivity;

import cn.soldalix.vbox.host.AndroidHost;

import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: a server address on this machine, the main looper, the tabs. */
final class Screens {
    private Screens() {
    }

    /**
     * External storage is mounted (the app keeps its files there), and the server-address setting
     * (as the address screen sets it) points at a loopback port where nothing listens, so each
     * request the screens send fails at once with "no network".
     */
    static void prepare() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int port;
        // Binding to port 0 lets the system pick a free port. The try block closes the socket,
        // which leaves the port with no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        AndroidHost.pointAt("http://127.0.0.1:" + port);
    }

    /** Runs the main looper in step with the clock (threads and network answer meanwhile). */
    static void run(long millis) throws InterruptedException {
        // Each pass moves the looper clock on by 50 ms. For example, run(1000) makes 20 passes: 1
        // s of looper time for about 200 ms of real sleep. Any millis from 1 to 50 still makes one
        // pass.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Here the bound is a step count: 1000 steps of 50 ms gives 10 s of looper time. On
        // timeout it returns without an error, and the caller's assertion reports the failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Swipes to tab i and gives its fragment. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(VBoxActivity activity, int i) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(i);
        // Idling runs the page change that setCurrentItem posted, so the page is in place before
        // its fragment is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast is unchecked, so a wrong T only shows up as a ClassCastException at the caller.
        return (T) pager.getAdapter().instantiateItem(pager, i);
    }
}
