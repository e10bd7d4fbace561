/*
 * Holds one shared Gson instance that skips transient and static fields and leaves HTML characters
 * unescaped in output.
 */
package cn.soldalix.groups.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

public final class GsonUtils {

    private static final Gson gson;

    static {
        gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT | Modifier.STATIC).disableHtmlEscaping().create();
    }

    public static Gson getGson() {
        return gson;
    }
}
