/*
 * Turns on a translucent status bar for an activity's window, both at setup and again on demand
 * when the configuration and the device allow it.
 */
package cn.soldalix.groups.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import cn.soldalix.groups.AppConfig;

/**
 * Lets screens draw under a translucent status bar (API 19 and later).
 */
public final class StatusBarHelper {

    private StatusBarHelper() {
    }

    /**
     * Makes the status bar of the given activity translucent. Other contexts are ignored.
     */
    public static void setupStatusBar(Context context) {
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat on, and only an Activity has a window to
        // change.
        if (!(context instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window window = ((Activity) context).getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Applies the status bar setting again, for example after a screen changed the window.
     */
    public static void refresh(Activity activity) {
        // The flag is applied again only when both AppConfig.statusBarTint and
        // Utility.supportsStatusBarTint() are true. Adding it again leaves an already translucent
        // bar unchanged.
        if (activity != null && AppConfig.statusBarTint && Utility.supportsStatusBarTint()) {
            setupStatusBar(activity);
        }
    }
}
