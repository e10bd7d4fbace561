/*
 * Sends debug text to Logcat under one fixed tag while a private, always-true flag allows it.
 */
package cn.soldalix.groups.utils;

import android.util.Log;

public class DebugLog {

    private static Boolean enabled = true;

    public static void logDebug(String s) {
        if (enabled) {
            Log.d("VBoxApp", s);
        }
    }

}
