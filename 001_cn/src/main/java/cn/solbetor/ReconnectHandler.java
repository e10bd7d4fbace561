/*
 * Handler on a caller-supplied Looper that restarts BLEServices and arms a broadcast alarm to
 * retry the server connection. Message 1 starts the service and schedules the alarm after
 * intervalSeconds. Message 2 replaces that interval for later alarms.
 */
package cn.solbetor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.utils.AlarmHelper;

import java.util.concurrent.TimeUnit;

public class ReconnectHandler extends Handler {

    private final Intent serviceIntent;
    private final Context context;

    public ReconnectHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
        serviceIntent = new Intent(this.context, BLEServices.class);
    }
    // 默认每隔7秒重连一次
    public Integer intervalSeconds=7;

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse the same PendingIntent.
     * With the default interval of 7 the alarm delay is 7000 ms.
     */
    public void scheduleReconnect() {
        AppPreferences.getVboxSchoolId(context);
        Intent intent = new Intent("action_connect_server");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmHelper.scheduleAlarm(context, TimeUnit.SECONDS.toMillis(intervalSeconds), pendingIntent);
    }

    public void startBleService(){
        MGApp.getInstance().startService(serviceIntent);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                MGApp.getInstance().startService(serviceIntent);
                scheduleReconnect();
                break;
            case 2:
               // A null obj keeps the current interval. Any other obj must be an Integer, or the
               // cast throws.
               Integer intervalSeconds = (Integer) msg.obj;
                if(intervalSeconds!=null){
                    this.intervalSeconds=intervalSeconds;
                }
                break;
            default:
                break;
        }
    }
}
