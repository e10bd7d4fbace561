/*
 * Offers a configure entry point whose body ignores its arguments.
 */
package cn.soldalix.groups.utils;

import android.content.Context;

public class NoopHelper {
    public static void configure(Context context, boolean relay) {
    }
}
