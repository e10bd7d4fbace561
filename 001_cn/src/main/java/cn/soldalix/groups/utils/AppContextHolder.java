/*
 * Holds the Application in a static field so any code can resolve resources; init must run first,
 * because getColor uses the stored Application without checking it.
 */
package cn.soldalix.groups.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;

/**
 * 保存Application context的上下文持有类
 *
 */
public final class AppContextHolder {

    @SuppressLint("StaticFieldLeak")
    private static Application app;

    public static int getColor(@ColorRes int id) {
        return app.getResources().getColor(id);
    }

    public static void init(@NonNull Application context, String language) {
        app = context;
        context.getResources();
    }
}
