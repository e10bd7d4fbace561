/*
 * Schedules a one-shot wake-up alarm that broadcasts a reconnect action; when the broadcast
 * arrives and the MQTT client is not connected, the client reconnects on a background thread. The
 * constructor registers a receiver for both reconnect actions. scheduleReconnect arms the alarm
 * and keeps its PendingIntent, and cancelReconnect cancels that stored PendingIntent.
 */
package cn.soldalix.groups.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.soldalix.groups.logic.transport.mqtt.MqttManager;

import java.util.Calendar;

public class ReconnectScheduler {
    /**
     * Shared by every instance. getReconnectAction and scheduleReconnect lower it to 6 when the
     * reconnect count is 1, and nothing here raises it again.
     */
    public static int reconnectInterval = 30;// 重连间隔时间，单位为秒

    private ReconnectReceiver receiver;
    private Context context;
    private PendingIntent alarmIntent;
    private MqttManager mqttManager;

    public ReconnectScheduler(Context context, MqttManager mqttManager) {
        this.context = context;
        this.mqttManager = mqttManager;
        registerReceiver();
    }

    /**
     * The receiver's filter takes both actions at construction, so it matches whichever one later
     * calls return.
     */
    private String getReconnectAction(){
        if(mqttManager!=null){
            int reconnectCount = mqttManager.getReconnectCount();
            if(reconnectCount==1){
                reconnectInterval = 6;
                return "cn.soldalix.vbox.action.SCHEDULE_RE_CONNECT_VC";
            }
        }
        return "cn.soldalix.vbox.action.SCHEDULE_RE_CONNECT";
    }

    private void registerReceiver() {
        receiver = new ReconnectReceiver();
        String reconnectAction = getReconnectAction();
        IntentFilter filter = new IntentFilter(reconnectAction);
        filter.addAction("cn.soldalix.vbox.action.SCHEDULE_RE_CONNECT_VC");
        filter.addAction("cn.soldalix.vbox.action.SCHEDULE_RE_CONNECT");
        context.registerReceiver(receiver, filter);
    }

    public synchronized void scheduleReconnect() {// 设置重连定时器
        // When the reconnect count is 1, request code 1 is used with the _VC action; otherwise
        // request code 0 is used with the plain action, so the two alarms have distinct
        // PendingIntents. Example: count 1 fires after 6 seconds; count 3 fires after
        // reconnectInterval seconds, which is 30 unless it was lowered earlier.
        int clientHandle = 0;
        if(mqttManager!=null){
            int reconnectCount = mqttManager.getReconnectCount();
            if(reconnectCount==1){
                clientHandle = 1;
                reconnectInterval = 6;
            }
        }

        Calendar wakeUpTime = Calendar.getInstance();
        wakeUpTime.add(Calendar.SECOND, reconnectInterval);
        String reconnectAction = getReconnectAction();
        Intent reconnectIntent = new Intent(reconnectAction);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so scheduling the same kind again
        // replaces the earlier alarm instead of adding a second one.
        alarmIntent = PendingIntent.getBroadcast(context, clientHandle,
                reconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager aMngr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        aMngr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), alarmIntent);
    }

    public synchronized void cancelReconnect() {// 取消定时器
        // Only the most recently scheduled PendingIntent is cancelled; nothing happens before the
        // first scheduleReconnect.
        if (alarmIntent != null) {
            AlarmManager aMngr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            aMngr.cancel(alarmIntent);
        }
    }

    private class ReconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions are handled alike. Status 0 is treated as not connected, and
            // the reconnect runs on a new thread because onReceive runs on the main thread.
            String action = intent.getAction();
            // 未连接时在后台线程重连
            if (mqttManager.getConnectStatus() == 0) {
                Thread bgThread = new Thread() {
                    @Override
                    public void run() {
                        mqttManager.reconnectIfNeeded();
                    }
                };
                bgThread.start();
            }
        }
    }
}
