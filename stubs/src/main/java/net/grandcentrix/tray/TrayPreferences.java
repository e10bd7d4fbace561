/*
 * Stand-in for the Tray library's TrayPreferences (net.grandcentrix.tray, no longer served): a small
 * key-value store for one module, kept in the app's SharedPreferences file "tray_<module>" (real
 * persistence). The module's version lives in "tray_versions"; onCreate(version) runs the first
 * time a module is opened.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class TrayPreferences {
    private final SharedPreferences store;

    public TrayPreferences(Context context, String module, int version) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        store = app.getSharedPreferences("tray_" + module, Context.MODE_PRIVATE);
        SharedPreferences versions = app.getSharedPreferences("tray_versions", Context.MODE_PRIVATE);
        synchronized (TrayPreferences.class) {
            // Only whether the module was opened before is checked, never the stored version, so
            // opening it later with a higher version runs no upgrade step, unlike Tray, which
            // calls onUpgrade then.
            if (!versions.contains(module)) {
                onCreate(version);
                versions.edit().putInt(module, version).commit();
            }
        }
    }

    /** Called once, when the module is opened for the first time. */
    protected void onCreate(int initialVersion) {
    }

    public boolean put(String key, int value) {
        return store.edit().putInt(key, value).commit();
    }

    public boolean put(String key, boolean value) {
        return store.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return store.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return store.getBoolean(key, defaultValue);
    }
}
