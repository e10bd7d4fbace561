/*
 * Stand-in for the crash-report SDK (com.tencent.bugly.crashreport). The served SDK sends its
 * reports to its maker's servers from initCrashReport on, and runs here may only talk to this
 * machine: this plain stand-in only logs what the app hands it. The app's own
 * CrashHandler still writes the crash log that the app uploads.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public final class CrashReport {
    private static final String TAG = "CrashReport";

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i(TAG, "initCrashReport: appId=" + appId + " debug=" + debug);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId: " + userId);
    }
}
