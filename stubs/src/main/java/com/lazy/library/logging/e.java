/*
 * Stand-in for the logging library com.lazy.library.logging (obfuscated, not served): its entry
 * point. a(Context, settings) starts it; a(tag, msg) logs at debug and b(tag, msg) at info to
 * android.util.Log (from the lowest priority the settings give); f() starts a d_2 that writes lines
 * to a named file in the settings' directory (or <files dir>/log when none was given).
 */
package com.lazy.library.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class e {
    private static volatile a_2 settings = new a_2();
    private static volatile File directory;

    /** A new settings builder. */
    public static a_2 i() {
        return new a_2();
    }

    public static void a(Context context, a_2 config) {
        settings = config;
        File dir = config.directory;
        if (dir == null && context != null) {
            dir = new File(context.getFilesDir(), "log");
        }
        directory = dir;
    }

    /** A new write to a file: name it with d_2.a(String), add text with d_2.a(Object), finish with d_2.a(). */
    public static d_2 f() {
        return new d_2();
    }

    public static void a(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void b(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    static void log(int priority, String tag, String msg) {
        if (priority >= settings.lowestPriority) {
            Log.println(priority, tag, String.valueOf(msg));
        }
    }

    /** Writes line to fileName in the log directory; false when there is none or it failed. */
    static synchronized boolean write(String fileName, String line, boolean append) {
        File dir = directory;
        if (dir == null || fileName == null || fileName.isEmpty()) {
            return false;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w("Logging", "cannot create " + dir);
            return false;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, fileName), append)) {
            out.write((line + "\n").getBytes(Charset.forName("UTF-8")));
            return true;
        } catch (IOException ex) {
            Log.w("Logging", "cannot write " + fileName + ": " + ex);
            return false;
        }
    }
}
