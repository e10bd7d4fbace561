/*
 * Sends every static logging call to one shared, swappable LogSink; until setSink replaces it,
 * each level goes straight to the matching android.util.Log method.
 */
package com.ftdi.j2xx.d2xx;

import android.util.Log;

public class LogFacade {
    private static LogSink sink = new LogSink() {
        @Override
        public void debug(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void error(String tag, String msg) {
            Log.e(tag, msg);
        }

        @Override
        public void warn(String tag, String msg) {
            Log.w(tag, msg);
        }

        @Override
        public void info(String tag, String msg) {
            Log.i(tag, msg);
        }
    };

    /**
     * The new sink serves every later static call; a null argument is stored unchecked, so the
     * next logging call would throw NullPointerException.
     */
    public static void setSink(LogSink newSink) {
        sink=newSink;
    }


    public static void debug(String tag, String msg) {
        sink.debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        sink.error(tag, msg);
    }

    public static void info(String tag, String msg) {
        sink.info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        sink.warn(tag, msg);
    }
}
