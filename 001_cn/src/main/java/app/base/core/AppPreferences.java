/*
 * Tray-backed preferences module named "tray_map" at version 1, plus static accessors that ignore
 * their Context argument and read or write the bootstrap store of the MGApp singleton. Every
 * caller therefore shares the same values, whatever context it passes. The keys and their defaults
 * are "visit_pay_count" with 3, "ap_server" with true, and "vlive_pcm" with false.
 */
package app.base.core;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.soldalix.groups.MGApp;

import net.grandcentrix.tray.TrayPreferences;

public class AppPreferences extends TrayPreferences {

    public AppPreferences(@NonNull Context context) {
        super(context, "tray_map", 1);
    }

    public static void setVisitPayCount(Context context, int count) {
        MGApp.getInstance().getBootstrap().put("visit_pay_count", count);
    }

    public static void setApServer(Context context, boolean value) {
        MGApp.getInstance().getBootstrap().put("ap_server", value);
    }

    public static boolean isApServer(Context context) {
        return MGApp.getInstance().getBootstrap().getBoolean("ap_server", true);
    }

    public static int getVisitPayCount(Context context) {
        return MGApp.getInstance().getBootstrap().getInt("visit_pay_count", 3);
    }

    public static void setVlivePcm(Context context, boolean value) {
        MGApp.getInstance().getBootstrap().put("vlive_pcm", value);
    }

    public static boolean isVlivePcm(Context context) {
        return MGApp.getInstance().getBootstrap().getBoolean("vlive_pcm", false);
    }

    @Override
    protected void onCreate(int version) {
        super.onCreate(version);
    }
}
