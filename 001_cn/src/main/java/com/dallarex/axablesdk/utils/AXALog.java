package com.dallarex.axablesdk.utils;

import android.util.Log;

public class AXALog {
    /**
     * Every message is logged at info level under the fixed tag dallarexSdk.
     */
    public static void i(String logMsg) {
        Log.i("dallarexSdk", logMsg);
    }
}
