/*
 * Keeps the VBox main activity in front while the top flag is set. A Handler runs two loops:
 * message 1 restarts this service every 30 seconds, and message 2 launches VBoxActivity 10 seconds
 * after a start that found the top flag set and the app not in the foreground. The foreground flag
 * changes only through the APP_FOREGROUND action, and every start cancels a pending launch before
 * deciding whether to arm a new one.
 */
package cn.soldalix.groups.logic.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.vbox.main.VBoxActivity;

import java.util.concurrent.TimeUnit;

public class VBoxStartServices extends Service implements Handler.Callback {

    private Handler handler;
    /**
     * Last foreground state reported through the APP_FOREGROUND action; it starts as false, so the
     * launch check applies until a report arrives.
     */
    private boolean foreground = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(this);
        handler.sendEmptyMessageDelayed(1, TimeUnit.SECONDS.toMillis(30));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start cancels a pending launch, so a foreground report within the 10 seconds
        // prevents it.
        if (handler.hasMessages(2)) handler.removeMessages(2);
        String act = intent != null ? intent.getAction() : null;
        AppLogger.writeInfo("VBoxStartServices", "act: "+ act);
        if ("cn.soldalix.vbox.action.APP_FOREGROUND".equals(act)) {
            foreground = intent.getBooleanExtra("mForeground", false);
        }
        Log.d("VBoxStartServices", "onStartCommand: " + foreground);
        // The launch check is armed only when the stored top flag is set and the last report said
        // the app is not in the foreground.
        if (AppPreferences.getVboxTopFlag(this) && !foreground) {
            resetForegroundCheck();
        }
        return START_STICKY;
    }


    public void openMainPage() {
        String msg;
        if (!foreground) {
            Intent intent = new Intent(this, VBoxActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            msg = "startAppMainPage";
        } else {
            msg = "alter foreground ";
        }
        AppLogger.writeInfo("VBoxStartServices", msg);
    }

    public void resetForegroundCheck() {
        if (handler.hasMessages(2)) handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, TimeUnit.SECONDS.toMillis(10));
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case 1:
                // keep the service alive by restarting it every 30 seconds
                if (handler.hasMessages(1)) handler.removeMessages(1);
                startService(new Intent(this, VBoxStartServices.class));
                handler.sendEmptyMessageDelayed(1, TimeUnit.SECONDS.toMillis(30));
                break;
            case 2:
                openMainPage();
                break;
        }
        // Returning false lets Handler.handleMessage run after this callback as well.
        return false;
    }
}
