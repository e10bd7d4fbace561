/*
 * Tests the push rules through PushTestSupport. After startConnected, each test feeds MqttManager
 * bad input, either directly through messageArrived or through the broker. It then checks the
 * app's files, the Message2 table, local broadcasts and the connection state. The reconnect test
 * runs its own broker from Broker.start on a free port so it can kill and restart it, and it finds
 * the reconnect alarm in Robolectric's shadow alarm manager and fires it by hand.
 */
package cn.soldalix.vbox.push;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.List;

import cn.soldalix.groups.logic.content.BoxContract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the push jobs rest on: an empty topic, malformed payloads, a lost connection. */
public class MqttPushChecksTest extends PushTestSupport {

    /**
     * The item has id 7002 and no groupId; the tests look for a stored copy by msgId 7002 in the
     * Message2 table.
     */
    private static final String MESSAGE = "{\"content\":[{\"id\":7002,\"type\":\"5\",\"content\":\"Library open\","
            + "\"createTime\":\"2026-08-01 09:00:00.000 +0800\"}]}";

    /** A message with no topic is dropped: not cached, not stored. */
    @Test
    public void emptyTopicIsDropped() throws Exception {
        startConnected();

        // Calls messageArrived directly, since MQTT topic names cannot be empty and a broker would
        // never deliver this message.
        manager().messageArrived("", new MqttMessage(MESSAGE.getBytes()));

        // Gives any handling 300 ms of host time before checking that neither the cache file nor a
        // row appeared.
        host.run(java.time.Duration.ofMillis(300));
        assertFalse(new File(app.getFilesDir(), "push_1001_cache").exists());
        assertTrue(rows(BoxContract.Message2.MESSAGE_URI, "msgId=?", "7002").isEmpty());
    }

    /** A payload that is not JSON is skipped; the connection and the next message go on. */
    @Test
    public void malformedPayloadsAreSkipped() throws Exception {
        startConnected();
        // Registered before publishing, because localBroadcasts collects only broadcasts sent
        // after the call.
        List<Intent> init = localBroadcasts("cn.soldalix.vbox.action.INIT");

        // Truncated JSON on the push topic and non-JSON on sys/vbox each come before a valid
        // message on the same topic. Once both valid ones are handled, the bad ones cannot have
        // stopped either topic.
        Broker.publish(clientId + "/push", "{\"content\":[{\"id\":");
        Broker.publish("sys/vbox", "not json");
        Broker.publish(clientId + "/push", MESSAGE);
        Broker.publish("sys/vbox", "{\"type\":\"init\"}");

        runUntil("message after the malformed ones", 3, () -> !init.isEmpty()
                && !rows(BoxContract.Message2.MESSAGE_URI, "msgId=?", "7002").isEmpty());
        // The connection stayed up, unlike the sys/internetOfThings case below, where a handler's
        // exception drops it.
        assertTrue(manager().isConnected());
    }

    /**
     * A connection lost while the broker is there comes back at once; one lost with the broker
     * comes back through the reconnect alarm once the broker is there again.
     */
    @Test
    public void reconnectsAfterALostConnection() throws Exception {
        // A port of its own means killing this broker leaves the shared one at Broker.uri()
        // running for other tests.
        int port = Broker.freePort();
        String uri = "tcp://127.0.0.1:" + port;
        Process broker = Broker.start(port);
        try {
            startConnected(uri);
            // A payload its handler cannot read: the handler throws and paho drops the connection.
            Broker.publish(uri, "sys/internetOfThings", "not json");
            // Two waits: the first sees the drop, the second sees the reconnect made while the
            // broker is still running.
            runUntil("connection lost", 3, () -> !manager().isConnected());
            runUntil("reconnected at once", 3, () -> manager().isConnected());

            broker.destroy();
            // waitFor ensures the broker process has exited before the test expects the reconnect
            // to fail.
            broker.waitFor();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // With no broker the reconnect fails and the app schedules the alarm; the test waits
            // up to 5 s for both conditions.
            runUntil("reconnect scheduled", 5, () -> !manager().isConnected() && reconnectAlarm(alarms) != null);

            // The broker is restarted before the alarm fires; firing it first would only fail
            // again. The alarm is fired by hand because its time never comes during the test.
            broker = Broker.start(port);
            alarms.fireAlarm(reconnectAlarm(alarms));

            runUntil("reconnected", 5, () -> manager().isConnected());
            List<Intent> refresh = localBroadcasts("cn.soldalix.vbox.action.REFRESH_ATTENDANCE_TIME");
            // A message arriving after the reconnect shows that the subscriptions came back with
            // the connection.
            Broker.publish(uri, "sys/refresh/workattendance", "{}");
            runUntil("message after the reconnect", 3, () -> !refresh.isEmpty());
        } finally {
            broker.destroy();
        }
    }

    /** The alarm ReconnectScheduler set, or null. */
    private static ShadowAlarmManager.ScheduledAlarm reconnectAlarm(ShadowAlarmManager alarms) {
        // Matches on the action of the intent saved in each alarm's PendingIntent; alarms without
        // a PendingIntent operation are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && "cn.soldalix.vbox.action.SCHEDULE_RE_CONNECT"
                    .equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
