/*
 * Stand-in for the FTDI D2xx wrapper's air-conditioner controller com.ftdi.j2xx.d2xx.a_2
 * (obfuscated vendor library over the FTDI USB driver, not served), as VBoxActivity and
 * cn.solbetor.bluetooth.DeviceController use it. It is a plain device: by default no USB controller
 * is attached, so opening reports "not found" (b_2.b()) and d() returns false. A run or test can
 * attach a device with setDevicePresent(true); then opening reports success (b_2.a(0)), and each
 * frame written with a(hex) while open is kept in order (getWrittenFrames()). The listener is
 * called on the main thread.
 */
package com.ftdi.j2xx.d2xx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    /** Listener of the controller (the callbacks VBoxActivity implements). */
    public interface b_2 {
        /** A USB device was attached. */
        void a(Context context, Intent intent);

        /** A USB device was detached. */
        void b(Context context, Intent intent);

        /** The controller was opened. */
        void a(int status);

        /** The controller was found but could not be opened. */
        void b(int status);

        /** No controller is attached. */
        void b();

        /** A message from the controller. */
        void a(String status);
    }

    private static a_2 instance;
    private static volatile boolean devicePresent;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> writtenFrames = new ArrayList<>();
    private volatile b_2 listener;
    private Activity activity;
    private boolean open;

    private a_2(Context context) {
        this.context = context;
    }

    /** The one controller of the process (the first caller's application context is kept). */
    public static synchronized a_2 b(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new a_2(app != null ? app : context);
        }
        return instance;
    }

    /** For runs and tests: whether a USB controller is attached (default false). */
    public static void setDevicePresent(boolean present) {
        devicePresent = present;
    }

    public void a(b_2 listener) {
        this.listener = listener;
    }

    /** Attaches the controller to the activity and opens it. */
    public void a(Activity activity) {
        this.activity = activity;
        d();
    }

    /** Opens the controller if it is not open; true when it is open. */
    public synchronized boolean d() {
        if (open) {
            return true;
        }
        final b_2 l = listener;
        if (!devicePresent) {
            if (l != null) {
                mainHandler.post(l::b);
            }
            return false;
        }
        open = true;
        if (l != null) {
            mainHandler.post(() -> l.a(0));
        }
        return true;
    }

    /** Writes one frame, given as a hex string; dropped when the controller is not open. */
    public synchronized void a(String hex) {
        if (open) {
            writtenFrames.add(hex);
        }
    }

    /** The frames written while open, oldest first. */
    public synchronized List<String> getWrittenFrames() {
        return new ArrayList<>(writtenFrames);
    }
}
