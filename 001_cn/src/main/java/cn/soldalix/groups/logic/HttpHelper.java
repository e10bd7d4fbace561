/*
 * Takes the application context from whatever context it is given, which therefore must not be
 * null.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

/**
 * The HTTP side of VBoxManager, built with the application context so that it never holds an
 * Activity.
 */
public class HttpHelper {
    private final Context context;

    public HttpHelper(Context context) {
        this.context = context.getApplicationContext();
    }
}
