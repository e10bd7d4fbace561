package cn.soldalix.vbox.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import app.mqtt.MqttManager2;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.services.ICoreService;
import cn.soldalix.groups.logic.services.VBoxMqttServer;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.vbox.main.VBoxActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push jobs with the broker: the two ways the app connects, each topic that messageArrived
 * handles and its first result, the kick-out and the read receipts.
 */
public class MqttPushTest extends PushTestSupport {

    /** A message of group G1234, stored in that group's message table. */
    private static final String MESSAGE_ITEM = "{\"id\":7001,\"type\":\"5\",\"groupId\":\"G1234\","
            + "\"content\":\"Sports day on Friday\",\"createTime\":\"2026-08-01 09:00:00.000 +0800\"}";
    private static final String MESSAGE = "{\"content\":[" + MESSAGE_ITEM + "]}";
    private static final Uri GROUP_MESSAGES = Uri.parse("content://cn.soldalix.vbox/m/gno/G1234");

    /**
     * Authorization starts VBoxMqttServer, which connects for the session's user; a later start of
     * the core service keeps that one connection.
     */
    @Test
    public void connectsAfterAuthorization() throws Exception {
        startConnected();
        app.startService(new Intent(app, VBoxMqttServer.class).setAction("cn.soldalix.vbox.action.Connect_mqtt"));
        runUntil("VBoxMqttServer connected", 8,
                () -> !ShadowLog.getLogsForTag("VBoxMqttServer").isEmpty() && manager().isConnected2());
        // Each page resume restarts the core service (DELETE_NOTIFICATION, ServiceBootReceiver).
        app.sendBroadcast(new Intent("cn.soldalix.vbox.action.DELETE_NOTIFICATION"));

        Broker.publish(clientId + "/push", MESSAGE);

        runUntil("message stored", 3, () -> !rows(GROUP_MESSAGES, "msgId=?", "7001").isEmpty());
        assertEquals("1001", rows(GROUP_MESSAGES, "msgId=?", "7001").get(0).getAsString("userId"));
        assertTrue(manager().isConnected2());
        assertTrue(ShadowLog.getLogsForTag("MqttEvent").stream().noneMatch(l -> l.msg.startsWith("connectionLost")));
    }

    /** A client of the core service connects through its binder. */
    @Test
    public void connectsThroughTheCoreServiceBinder() throws Exception {
        UserInfo.getInstance().setUserName(null);
        ICoreService core = bindCoreService();

        int result = core.connectMqtt(Broker.uri(), clientId, "box01", "token-1001", "1001", false, null);

        assertEquals(100, result);
        List<Intent> refresh = localBroadcasts("cn.soldalix.vbox.action.REFRESH_ATTENDANCE_TIME");
        Broker.publish("sys/refresh/workattendance", "{}");
        runUntil("REFRESH_ATTENDANCE_TIME", 3, () -> !refresh.isEmpty());
    }

    @Test
    public void logTopicZipsTheLogForUpload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = AppLogger.getLogFile(1);
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "a log line\n".getBytes());
        File zip = new File(log.getParentFile(), "logUpload");
        startConnected();

        Broker.publish("sys/log/1", "{}");

        runUntil("log zipped", 3, () -> zip.length() > 0);
        try (ZipFile entries = new ZipFile(zip)) {
            assertNotNull(entries.getEntry(log.getName()));
        }
    }

    @Test
    public void clientInfoTopicWritesTheClientInfo() throws Exception {
        File info = new File(app.getFilesDir(), "clientinfo");
        startConnected();

        Broker.publish("sys/clientinfo", "{}");

        runUntil("client info written", 3, () -> info.length() > 0);
    }

    @Test
    public void braceletTopicStoresTheMessage() throws Exception {
        startConnected();

        Broker.publish("sys/bracelet", "{\"msgid\":31,\"cardId\":\"C-07\",\"content\":\"Go to room 3\"}");

        runUntil("bracelet message stored", 3, () -> !rows(BoxContract.BraceletIm.CONTENT_URI, "msgId=?", "31").isEmpty());
        ContentValues row = rows(BoxContract.BraceletIm.CONTENT_URI, "msgId=?", "31").get(0);
        assertEquals("C-07", row.getAsString("cId"));
        assertEquals("0", row.getAsString("syncState"));
    }

    @Test
    public void internetOfThingsTopicReachesItsHandler() throws Exception {
        startConnected();

        Broker.publish("sys/internetOfThings", "[{\"serialNumber\":\"5\",\"isopen\":\"1\",\"categoryType\":\"1\"}]");

        runUntil("IoT handler", 3, () -> ShadowLog.getLogsForTag("VIotsUtils").stream()
                .anyMatch(l -> l.msg.contains("\"serialNumber\":\"5\"")));
    }

    @Test
    public void vboxTopicDispatchesByType() throws Exception {
        startConnected();
        List<Intent> init = localBroadcasts("cn.soldalix.vbox.action.INIT");
        List<Intent> refresh = localBroadcasts("cn.soldalix.vbox.action.REFRESH_ATTENDANCE_TIME");
        long hourAgo = System.currentTimeMillis() - 3600_000L;

        Broker.publish("sys/vbox", "{\"type\":\"init\"}");
        Broker.publish("sys/vbox", "{\"type\":\"work_attendance_notify\"}");
        Broker.publish("sys/vbox", "{\"type\":\"29\",\"id\":2901,\"content\":\"Class starts\",\"extension\":\"" + hourAgo + "\"}");

        runUntil("sys/vbox types", 3, () -> !init.isEmpty() && !refresh.isEmpty() && MqttManager2.playIds.contains(2901L));
    }

    /**
     * Anything else goes through the push file and the dispatcher into the message store: a
     * message, a system notice, then the removal of the message.
     */
    @Test
    public void pushMessagesAreStoredAndRemoved() throws Exception {
        startConnected();

        Broker.publish(clientId + "/push", "{\"content\":[" + MESSAGE_ITEM + ","
                + "{\"id\":9001,\"type\":\"9000\",\"title\":\"Notice\",\"content\":\"School closed Monday\",\"createTime\":\"2026-08-01 09:00:00.000 +0800\"}]}");

        runUntil("messages stored", 3, () -> !rows(GROUP_MESSAGES, "msgId=?", "7001").isEmpty()
                && !rows(BoxContract.Smsg.CONTENT_URI, "msgId=?", "9001").isEmpty());
        ContentValues row = rows(GROUP_MESSAGES, "msgId=?", "7001").get(0);
        assertEquals("1001", row.getAsString("userId"));
        assertEquals("Sports day on Friday", row.getAsString("content"));

        Broker.publish(clientId + "/push", "{\"content\":[{\"id\":7001,\"type\":\"3\",\"groupId\":\"G1234\",\"pMsgId\":7001,\"sMsgId\":7001}]}");

        runUntil("message removed", 3, () -> rows(GROUP_MESSAGES, "msgId=?", "7001").isEmpty());
    }

    /** A kick-out logs the box out, shows the notification and closes the pages through MGApp. */
    @Test
    public void kickOutReachesTheApp() throws Exception {
        ContentValues login = new ContentValues();
        login.put("userId", "1001");
        login.put("accountName", "box01");
        login.put("autoLogin", 2);
        login.put("token", "stored-token");
        app.getContentResolver().insert(BoxContract.Label.CONTENT_URI, login);
        VBoxActivity page = Robolectric.buildActivity(VBoxActivity.class).setup().get();
        startConnected();

        Broker.publish(clientId + "/putoffline", "{\"content\":\"Signed in on another box\"}");

        runUntil("page closed", 3, page::isFinishing);
        Intent relaunch = shadowOf(page).getNextStartedActivity();
        assertEquals(VBoxActivity.class.getName(), relaunch.getComponent().getClassName());
        ContentValues account = rows(BoxContract.Label.CONTENT_URI, "userId=?", "1001").get(0);
        assertNull(account.get("token"));
        assertEquals(1, (int) account.getAsInteger("autoLogin"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getNotification(4101);
        assertEquals("Signed in on another box", shadowOf(notice).getContentText().toString());
    }

    /** Messages read on the box go back to the server on sys/readed. */
    @Test
    public void readReceiptsArePublished() throws Exception {
        ContentValues read = new ContentValues();
        read.put("userId", "1001");
        read.put("msgId", "7001");
        read.put("type", "1");
        read.put("st", 1);
        app.getContentResolver().insert(BoxContract.Ur.CONTENT_URI, read);
        startConnected();
        ICoreService core = bindCoreService();
        List<String> receipts = new CopyOnWriteArrayList<>();
        MqttClient server = Broker.watch("sys/readed", receipts);
        try {
            core.kickOut("1001");

            runUntil("read receipt", 3, () -> !receipts.isEmpty());
            assertTrue(receipts.get(0).contains("\"content\":\"7001\""));
        } finally {
            server.disconnect();
            server.close();
        }
    }

    private ICoreService bindCoreService() throws InterruptedException {
        final AtomicReference<IBinder> binder = new AtomicReference<>();
        app.bindService(new Intent(app, CoreService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        runUntil("core service bound", 3, () -> binder.get() != null);
        return ICoreService.Stub.asInterface(binder.get());
    }
}
