/*
 * Static helpers for a device model check and for sending broadcasts with fixed actions; each
 * sender returns quietly when given a null context and does not wait for any receiver.
 */
package cn.soldalix.vscreen.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class SystemBroadcasts {

    /**
     * Compares exactly against Build.MODEL, so any difference in case or suffix gives false.
     */
    public static boolean isVx3288kDevice() {
        return "VX-3288K".equals(Build.MODEL);
    }

    public static void sendMasterClearBroadcast(Context context) {
        if (context == null) {
            return;
        }
        Intent i = new Intent("com.soldalix.action.MASTER_CLEAR");
        context.sendBroadcast(i);
    }

    public static void sendRebootBroadcast(Context context) {
        if (context == null) {
            return;
        }
        Intent i = new Intent("com.soldalix.action.SYSTEM_REBOOT");
        context.sendBroadcast(i);
    }

    public static void sendAirplaneModeBroadcast(Context context) {
        if (context == null) {
            return;
        }
        Intent i = new Intent("com.soldalix.action.AIRPLANE_MODE");
        context.sendBroadcast(i);
    }

}
