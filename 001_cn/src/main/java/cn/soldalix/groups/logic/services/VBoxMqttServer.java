/*
 * Connects to an MQTT broker on request, working on the IntentService background thread. onCreate
 * chooses the MqttManager, reusing CoreService's manager when one is returned. Each intent with
 * action cn.soldalix.vbox.action.Connect_mqtt takes the broker address from UserInfo's channel URL
 * and calls connectMqtt, which drops any live connection, waits 3 s and then connects with the
 * UserInfo credentials.
 */
package cn.soldalix.groups.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.PushMessageDispatcher;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.StringUtils;

public class VBoxMqttServer extends IntentService implements MqttManager.ConnectListener {

    /**
     * Set once in onCreate. onHandleIntent runs only after onCreate, so the manager is already set
     * whenever an intent calls connectMqtt.
     */
    private MqttManager mqttManager;

    public VBoxMqttServer() {
        super("VBoxMqttServer");
    }

    private void initMqttManager() {
        PushMessageDispatcher pushMessageDispatcher = new PushMessageDispatcher(MGApp.getInstance().getApplicationContext());
        // The running core service's MqttManager is used: the broker closes the older of two
        // connections with one client id, and a second manager would reconnect against it. A new
        // MqttManager is built only while no core service is alive.
        mqttManager = CoreService.getMqttManager();
        if (mqttManager == null) {
            // The new manager receives this service as its connect listener, the dispatcher built
            // above, and a ping action string.
            mqttManager = new MqttManager(getApplicationContext(), this, pushMessageDispatcher, null, "cn.soldalix.vbox.action.VBox_PING");
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initMqttManager();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent returns at once, and intents with any other action do nothing.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("cn.soldalix.vbox.action.Connect_mqtt".equals(action)) {
            UserInfo userInfo = UserInfo.getInstance();
            String mqttToken = userInfo.getChannelUrl();
            connectMqtt(mqttToken);
        }
    }

    /**
     * Runs on the IntentService worker thread, which handles intents one at a time, so the 3 s
     * sleep delays only intents still in the queue.
     */
    public boolean connectMqtt(String mqttServerURI) {
        if (mqttManager.isConnected()) {
            mqttManager.disconnect(false);
        }
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException localInterruptedException) {
            // ignored
        }
        if (StringUtils.isEmpty(mqttServerURI)) {
            AppLogger.logWarning("VBoxMqttServer", "connected but mqttServerURI is NULL.");
            return false;
        }
        if (!mqttServerURI.contains("://")) {
            mqttServerURI = "tcp://" + mqttServerURI;
        }

        UserInfo userInfo = UserInfo.getInstance();
        String clientId = userInfo.getClientId();
        String username = userInfo.getUserId();
        String mqttAccount = userInfo.getLoginAccount();
        // Without a login account, the app client id is used as the MQTT account. The token is the
        // password and appears only as *** in the log.
        if (StringUtils.isEmpty(mqttAccount)) {
            mqttAccount = MGApp.getClientId(this);
        }
        String pwd = userInfo.getToken();
        AppLogger.logWarning("VBoxMqttServer",
                "mqttServerURI:" + mqttServerURI + "clientId: " + clientId + " mqttAccount is: " + mqttAccount + " token is : ***" + " userId:" + username);
        // A result of 100 from connect skips the failure log and any other result writes it; the
        // method returns false in both cases.
        if (100 == mqttManager.connect(mqttServerURI, clientId, mqttAccount, pwd, username)) {
            return false;
        } else {
            AppLogger.logWarning("VBoxMqttServer", "connected fail,mqttServerURI:" + mqttServerURI + " clientId:" + clientId + " mqttAccount is:" + mqttAccount + " token is :***" + " userId:" + username);
        }
        return false;
    }
}
