/*
 * Tests the push path end to end. Messages are published to the shared broker at Broker.uri(),
 * reach the app's MqttManager, and are checked as content-provider rows, local broadcasts, files,
 * a notification or finished activities. Most tests start with startConnected, which fills
 * UserInfo so the core service connects with the test's own client id. The first test instead
 * comes up through VBoxActivity and authorization against a VBoxServer, and two tests bind the
 * core service through its AIDL interface. Several tests wait only for the last of a series of
 * messages, relying on the messages being handled in order.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import app.mqtt.MqttManager2;
import app.tts.SpeechPlayer;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.services.ICoreService;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.solbetor.MainActivity;
import standin.server.VBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push jobs with the broker: the two ways the app connects, each topic that messageArrived
 * handles and its first result (the IoT topic: IotMessageTest, the bracelet topic: BraceletTest),
 * the kick-out and the read receipts.
 */
public class MqttPushTest extends PushTestSupport {

    /** A message of group G1234, stored in that group's message table. */
    private static final String MESSAGE_ITEM = "{\"id\":7001,\"type\":\"5\",\"groupId\":\"G1234\","
            + "\"content\":\"Sports day on Friday\",\"createTime\":\"2026-08-01 09:00:00.000 +0800\"}";
    /**
     * Group messages are read from this per-group URI, which ends in G1234, the groupId that
     * MESSAGE_ITEM carries.
     */
    private static final Uri GROUP_MESSAGES = Uri.parse("content://cn.soldalix.vbox/m/gno/G1234");

    /**
     * Authorization (the stand-in's answer names the broker) starts VBoxMqttServer, which connects
     * for the session; a later start of the core service keeps that one connection. What arrives
     * on the box's own topics goes through the push file and the dispatcher into the message
     * store: a message, a system notice, then the removal of the message.
     */
    @Test
    public void connectsAfterAuthorizationAndStoresThePushMessages() throws Exception {
        VBoxServer server = VBoxServer.start(0);
        try {
            server.clearCommands();
            AndroidHost.pointAt(server.getBaseUrl());
            // The page comes up, and the service starts it asked for run before its tabs are laid
            // out, where the data tab sends the authorization (on a box they run long before the
            // server's answer is back).
            ActivityController<VBoxActivity> page = Robolectric.buildActivity(VBoxActivity.class)
                    .create().start().postCreate(null).resume();
            host.run(Duration.ofMillis(200));
            page.visible();
            // Waits up to 30 s because the server's answer must arrive before the connect;
            // manager() stays null until the core service has its MqttManager.
            runUntil("connected after authorization", 30, () -> manager() != null && manager().isConnected());
            // Each page resume restarts the core service (DELETE_NOTIFICATION, ServiceBootReceiver).
            app.sendBroadcast(new Intent("cn.soldalix.vbox.action.DELETE_NOTIFICATION"));
            // Uses MGApp's client id, the one authorization set, not this test's clientId field,
            // which only startConnected uses.
            String topic = MGApp.getClientId(app) + "/push";

            // One push carries two items: type 5 with a group, expected in the group's table, and
            // type 9000, expected in the Smsg table.
            Broker.publish(topic, "{\"content\":[" + MESSAGE_ITEM + ","
                    + "{\"id\":9001,\"type\":\"9000\",\"title\":\"Notice\",\"content\":\"School closed Monday\",\"createTime\":\"2026-08-01 09:00:00.000 +0800\"}]}");

            runUntil("messages stored", 10, () -> !rows(GROUP_MESSAGES, "msgId=?", "7001").isEmpty()
                    && !rows(BoxContract.Smsg.CONTENT_URI, "msgId=?", "9001").isEmpty());
            ContentValues row = rows(GROUP_MESSAGES, "msgId=?", "7001").get(0);
            // The pushed item has no userId, so this value comes from the app filling in the row.
            assertEquals("vbox-3101", row.getAsString("userId"));
            assertEquals("Sports day on Friday", row.getAsString("content"));
            assertTrue(manager().isConnected());
            // No MqttEvent log line starting with connectionLost means the connection never
            // dropped, not even briefly, during the service restart.
            assertTrue(ShadowLog.getLogsForTag("MqttEvent").stream().noneMatch(l -> l.msg.startsWith("connectionLost")));

            // A type 3 item whose pMsgId and sMsgId are 7001 removes the message stored above.
            Broker.publish(topic, "{\"content\":[{\"id\":7001,\"type\":\"3\",\"groupId\":\"G1234\",\"pMsgId\":7001,\"sMsgId\":7001}]}");

            runUntil("message removed", 10, () -> rows(GROUP_MESSAGES, "msgId=?", "7001").isEmpty());
        } finally {
            server.stop();
        }
    }

    /** A notice without a group, pushed again by the next sync, stays one row of the message table. */
    @Test
    public void ungroupedNoticePushedTwiceIsStoredOnce() throws Exception {
        startConnected();
        String notice = "{\"content\":[{\"id\":7101,\"type\":\"1\",\"content\":\"Fire drill\","
                + "\"createTime\":\"2026-08-01 09:00:00.000 +0800\"}]}";

        Broker.publish(clientId + "/push", notice);
        Broker.publish(clientId + "/push", notice);
        // The push file is handled in order: once the next notice is stored, both copies were.
        Broker.publish(clientId + "/push", notice.replace("7101", "7102"));

        runUntil("next notice stored", 10, () -> !rows(BoxContract.Message2.MESSAGE_URI, "msgId=?", "7102").isEmpty());
        // Exactly one row for 7101 shows the repeated id did not add a second row.
        assertEquals(1, rows(BoxContract.Message2.MESSAGE_URI, "msgId=?", "7101").size());
    }

    /** A system notice pushed again with a new title replaces the stored one; status "d" removes it. */
    @Test
    public void systemNoticeIsUpdatedThenRemoved() throws Exception {
        startConnected();
        String notice = "{\"content\":[{\"id\":9101,\"type\":\"9000\",\"title\":\"%s\",\"content\":\"School closed Monday\","
                + "\"createTime\":\"2026-08-01 09:00:00.000 +0800\"}]}";

        Broker.publish(clientId + "/push", String.format(notice, "Notice"));
        // Waits for the first copy to be stored before publishing the second, so the second is
        // handled as an update of an existing row.
        runUntil("notice stored", 10, () -> !rows(BoxContract.Smsg.CONTENT_URI, "msgId=?", "9101").isEmpty());
        Broker.publish(clientId + "/push", String.format(notice, "Notice 2"));

        runUntil("notice updated", 10, () -> !rows(BoxContract.Smsg.CONTENT_URI, "msgId=? AND title=?", "9101", "Notice 2").isEmpty());
        // Still one row, so the new title replaced the stored notice rather than adding another.
        assertEquals(1, rows(BoxContract.Smsg.CONTENT_URI, "msgId=?", "9101").size());

        // The removal carries only id, type and status.
        Broker.publish(clientId + "/push", "{\"content\":[{\"id\":9101,\"type\":\"9000\",\"status\":\"d\"}]}");

        runUntil("notice removed", 10, () -> rows(BoxContract.Smsg.CONTENT_URI, "msgId=?", "9101").isEmpty());
    }

    /** A client of the core service connects through its binder. */
    @Test
    public void connectsThroughTheCoreServiceBinder() throws Exception {
        // Binds without startConnected, so any connection comes only from the binder call below.
        ICoreService core = bindCoreService();

        int result = core.connectMqtt(Broker.uri(), clientId, "box01", "token-1001", "1001", false, null);

        assertEquals(100, result);
        List<Intent> refresh = localBroadcasts("cn.soldalix.vbox.action.REFRESH_ATTENDANCE_TIME");
        // The REFRESH_ATTENDANCE_TIME broadcast for this system topic shows that the binder-made
        // connection subscribed to the system topics.
        Broker.publish("sys/refresh/workattendance", "{}");
        runUntil("REFRESH_ATTENDANCE_TIME", 3, () -> !refresh.isEmpty());
    }

    @Test
    public void logTopicZipsTheLogForUpload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The zip is expected to hold this log file under its own name, in an archive called
        // logUpload next to it.
        File log = AppLogger.getLogFile(1);
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "a log line\n".getBytes());
        File zip = new File(log.getParentFile(), "logUpload");
        startConnected();

        Broker.publish("sys/log/1", "{}");

        // The length check waits for the zip to be written; the file is then opened as a zip to
        // look for the log's entry.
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

        // A file that does not exist has length 0, so a length above 0 means the client info was
        // written.
        runUntil("client info written", 3, () -> info.length() > 0);
    }

    /**
     * sys/vbox by type: init and the attendance refresh are sent on as local broadcasts; a type
     * "29" text older than 10 minutes is not spoken, though its id counts as played.
     */
    @Test
    public void vboxTopicDispatchesByType() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startConnected();
        List<Intent> init = localBroadcasts("cn.soldalix.vbox.action.INIT");
        List<Intent> refresh = localBroadcasts("cn.soldalix.vbox.action.REFRESH_ATTENDANCE_TIME");
        // The extension carries a millisecond timestamp 660000 ms (11 minutes) in the past, beyond
        // the 10-minute limit, so the text must not be spoken.
        long elevenMinutesAgo = System.currentTimeMillis() - 11 * 60_000L;

        // The age of a type "29" text is checked on the main looper, before the broadcasts of the
        // messages after it are delivered there.
        Broker.publish("sys/vbox", "{\"type\":\"29\",\"id\":2901,\"content\":\"Class starts\",\"extension\":\"" + elevenMinutesAgo + "\"}");
        Broker.publish("sys/vbox", "{\"type\":\"init\"}");
        Broker.publish("sys/vbox", "{\"type\":\"work_attendance_notify\"}");

        runUntil("sys/vbox types", 10, () -> !init.isEmpty() && !refresh.isEmpty());
        // The id counts as played, yet the speech queue is empty and no wav named after the
        // content exists, so nothing was queued or rendered.
        assertTrue(MqttManager2.playIds.contains(2901L));
        assertTrue(SpeechPlayer.getInstance().pendingQueue.isEmpty());
        assertFalse(new File(MGApp.getVboxStorageDir() + "Class starts.wav").exists());
    }

    /**
     * A kick-out logs the box out, shows the notification (left out while MGApp reports the page
     * on top closed) and closes every page, both kinds of base activity (MGBaseFragmentActivity under VBoxActivity, MGBaseActivity under the solbetor
     * screen), opening the main screen anew.
     */
    @Test
    public void kickOutClosesEveryPageAndLogsOut() throws Exception {
        // Seeds the account as logged in, with a token and autoLogin 2; after the kick-out the
        // test expects the token cleared and autoLogin set to 1.
        ContentValues login = new ContentValues();
        login.put("userId", "1001");
        login.put("accountName", "box01");
        login.put("autoLogin", 2);
        login.put("token", "stored-token");
        app.getContentResolver().insert(BoxContract.Label.CONTENT_URI, login);
        // One page of each base-activity kind, so the kick-out has to close both kinds.
        VBoxActivity main = Robolectric.buildActivity(VBoxActivity.class).setup().get();
        MainActivity test = Robolectric.buildActivity(MainActivity.class,
                new Intent().setClassName(app, MainActivity.class.getName())).setup().get();
        // The page on top, as MGApp reports it to the core service: open and idle.
        assertEquals(3, MGApp.getCurrentPageState());
        startConnected();

        // The kick-out topic sits under the client id, and its content becomes the notification
        // text checked below.
        Broker.publish(clientId + "/putoffline", "{\"content\":\"Signed in on another box\"}");

        runUntil("pages closed", 10, () -> main.isFinishing() && test.isFinishing());
        // The new VBoxActivity start can be recorded on either closing activity, so both are
        // checked.
        Intent anew = shadowOf(main).getNextStartedActivity();
        if (anew == null) {
            anew = shadowOf(test).getNextStartedActivity();
        }
        assertEquals(VBoxActivity.class.getName(), anew.getComponent().getClassName());
        ContentValues account = rows(BoxContract.Label.CONTENT_URI, "userId=?", "1001").get(0);
        assertNull(account.get("token"));
        assertEquals(1, (int) account.getAsInteger("autoLogin"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id the app posts it under.
        Notification notice = shadowOf(notifications).getNotification(4101);
        assertEquals("Signed in on another box", shadowOf(notice).getContentText().toString());
    }

    /** Messages read on the box go back to the server on sys/readed. */
    @Test
    public void readReceiptsArePublished() throws Exception {
        // Seeds a read-state row for message 7001 of user 1001, which the receipt below is
        // expected to name.
        ContentValues read = new ContentValues();
        read.put("userId", "1001");
        read.put("msgId", "7001");
        read.put("type", "1");
        read.put("st", 1);
        app.getContentResolver().insert(BoxContract.Ur.CONTENT_URI, read);
        startConnected();
        ICoreService core = bindCoreService();
        List<String> receipts = new CopyOnWriteArrayList<>();
        // Subscribes as a separate client on sys/readed; paho fills the list on its own thread.
        MqttClient server = Broker.watch("sys/readed", receipts);
        try {
            // A kick-out through the binder for user 1001 is what sends that user's read receipts.
            core.kickOut("1001");

            runUntil("read receipt", 3, () -> !receipts.isEmpty());
            assertTrue(receipts.get(0).contains("\"content\":\"7001\""));
        } finally {
            // In finally, so the watching client never stays connected to the shared broker.
            server.disconnect();
            server.close();
        }
    }

    private ICoreService bindCoreService() throws InterruptedException {
        // A final holder that the anonymous connection can fill, and that runUntil can read, once
        // the bind is delivered.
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
        // The bind is delivered through the main looper, so the host must run until
        // onServiceConnected has set the binder.
        runUntil("core service bound", 3, () -> binder.get() != null);
        // asInterface wraps the binder as ICoreService; in the same process it returns the
        // service's local object.
        return ICoreService.Stub.asInterface(binder.get());
    }
}
