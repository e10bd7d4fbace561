/*
 * Commits a SharedPreferences editor through apply, which returns at once and reports neither
 * success nor failure.
 */
package cn.soldalix.groups.utils;

import android.content.SharedPreferences;

/**
 * Saves preference edits in the background (apply).
 */
public final class PrefsCompat {

    private PrefsCompat() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
