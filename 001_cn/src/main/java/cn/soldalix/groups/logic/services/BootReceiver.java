/*
 * Handles the boot-completed broadcast: every action is logged, and on boot VBoxActivity is
 * started in a new task unless this app is already the default launcher. Other actions are only
 * logged.
 */
package cn.soldalix.groups.logic.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.vbox.main.VBoxActivity;

/**
 * 开机完成时, 若条件满足则启动 VBoxActivity
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        AppLogger.writeInfo(LOG_TAG, action);

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED: {
                if (!Utility.isDefaultLauncher(context)) {
                    Intent mIntent = new Intent(context, VBoxActivity.class);
                    // A receiver's Context is not an Activity, so the activity has to be started
                    // in a new task.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mIntent);
                    AppLogger.writeInfo(LOG_TAG, "boot completed==>start VBoxActivity");
                }
                break;
            }
        }
    }
}
