/*
 * Base class run by BoxRunner: each test gets the application, an AndroidHost to run it, and a
 * client id of its own. Before each test the main looper is idled and the app's traffic is aimed
 * at loopback. After each test the core service's MqttManager is released, so the next test starts
 * without the previous connection. startConnected fills the UserInfo singleton with a session and
 * waits for the core service to connect. runUntil, rows and localBroadcasts are how tests step the
 * app and read back its results.
 */
package cn.soldalix.vbox.push;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.vbox.host.AndroidHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.soldalix.vbox.host.BoxRunner;

/**
 * Test helper for the push tests: the app in its host, its servers on loopback, and a start with
 * the session that authorization fills (UserInfo), pointed at the broker on loopback. Each test
 * has its own client id, so a test's connection never takes over another's.
 */
@RunWith(BoxRunner.class)
public abstract class PushTestSupport {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AndroidHost host = new AndroidHost();
    /**
     * JUnit 4 creates a new instance for each test method, so every test gets a new nanoTime-based
     * id.
     */
    protected final String clientId = "vbox-test-" + System.nanoTime();

    @Before
    public void pointAtLoopback() {
        // MGApp's bind creates the core service on the main looper; it runs before the host
        // delivers the start, so that the start reaches the same instance.
        shadowOf(Looper.getMainLooper()).idle();
        // Traffic stays on this machine: the servers and the LAN sync point at loopback.
        System.setProperty("cn.normerex.udp.target", "127.0.0.1");
        ServerUris.setBaseUrl("http://127.0.0.1:9");
    }

    @After
    public void releaseConnection() {
        // The manager is null when no test connected, so release runs only when there is a
        // connection to release.
        MqttManager manager = CoreService.getMqttManager();
        if (manager != null) {
            manager.release();
        }
    }

    protected static MqttManager manager() {
        return CoreService.getMqttManager();
    }

    /** Runs the app until the condition holds, at most the given seconds; fails otherwise. */
    protected void runUntil(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not host time; for example, 3 seconds gives now + 3000
        // ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before each step, so a condition that already holds returns at
        // once without running the host. Otherwise each pass runs 50 ms of host time and then
        // checks the deadline.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            host.run(Duration.ofMillis(50));
        }
    }

    /** The app starts with the session, pointed at the broker on loopback: see startConnected(String). */
    protected void startConnected() throws InterruptedException {
        startConnected(Broker.uri());
    }

    /**
     * The app starts with the session that authorization fills (UserInfo, filled here with the
     * given broker): MGApp's core service connects with it.
     */
    protected void startConnected(String brokerUri) throws InterruptedException {
        // UserInfo is a singleton, so each test overwrites the previous test's session here.
        UserInfo info = UserInfo.getInstance();
        info.setUserId("1001");
        info.setAccountName("box01");
        info.setClientId(clientId);
        info.setToken("token-1001");
        info.setUserName("VBox 01");
        // The core service connects to the message server URL; the file and API servers point at
        // the same unused loopback address as ServerUris.
        info.setMessageServerUrl(brokerUri);
        info.setFileServerUrl("http://127.0.0.1:9");
        info.setApiServerUrl("http://127.0.0.1:9");
        runUntil("core service connected", 5, () -> manager() != null && manager().isConnected());
    }

    /** Rows of one of the app's tables (content URI), each as column name to value. */
    protected List<ContentValues> rows(Uri uri, String selection, String... args) {
        List<ContentValues> rows = new ArrayList<>();
        // A null projection returns all columns. The cursor is closed by try-with-resources, and a
        // null cursor gives an empty list.
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                // Copies every column of the current row into a new ContentValues, keyed by column
                // name.
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The local broadcasts of one action that the app sends from now on. */
    protected List<Intent> localBroadcasts(String action) {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        // Registers at call time, so only later broadcasts are collected. The returned list keeps
        // filling as broadcasts are delivered, which is why tests pass it to runUntil.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }
}
