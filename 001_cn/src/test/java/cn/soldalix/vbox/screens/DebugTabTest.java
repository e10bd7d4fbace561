/*
 * Exercises tab 1 of VBoxActivity, the debug screen. setUp builds the activity. Each test opens
 * the tab through Screens.tab, after first seeding any preferences or MGApp state the tab has to
 * display. The tests then read its labels and drive its check boxes, play-count field and buttons.
 * Effects are checked through AppPreferences, Robolectric's records of started services,
 * activities, broadcasts, alarms and killed processes, the serial port's written bytes, and a
 * loopback HTTP server.
 */
package cn.soldalix.vbox.screens;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.services.UploadLogFileService;
import cn.soldalix.groups.logic.services.VBoxVersionUpdateServer;
import cn.soldalix.groups.utils.SerialPortHelper;
import cn.soldalix.vbox.R;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vbox.main.VBoxDebugFragment;
import cn.soldalix.vscreen.ui.device_test.DeviceTest;
import cn.solbetor.service.VBoxService;

import cn.soldalix.vbox.host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.soldalix.vbox.host.BoxRunner;

/** Tab 1 (VBoxDebugFragment): the box's values, its two settings, the play count and its buttons. */
@RunWith(BoxRunner.class)
public class DebugTabTest {
    private VBoxActivity activity;
    private VBoxDebugFragment tab;

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
        activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) tab.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        tab.getView().findViewById(id).performClick();
    }

    @Test
    public void showsTheBoxAndKeepsItsSettingsAndPlayCount() throws Exception {
        // School id, mode and state are set before the tab opens, so its labels show them. The
        // test expects mode "2" to appear as "校门" and state "1" as "内".
        AppPreferences.setVboxSchoolId(activity, "S-1");
        MGApp.getInstance().setMode("2");
        MGApp.getInstance().setState("1");
        tab = Screens.tab(activity, 1);
        // The QR code image is the signal that the tab has finished filling in. The text labels
        // are read only after it appears.
        Screens.runUntil(() -> ((ImageView) tab.getView().findViewById(R.id.qr_code_view)).getDrawable() != null);

        assertEquals("学校：S-1 Box：校门 朝向：内", text(R.id.box_info));
        assertEquals("设备编号：" + MGApp.getClientId(activity), text(R.id.client_number));
        assertEquals("版本：1.0.0", text(R.id.version_number));
        assertNotNull(((ImageView) tab.getView().findViewById(R.id.qr_code_view)).getDrawable());

        ((CheckBox) tab.getView().findViewById(R.id.top_check_box)).setChecked(true);
        ((CheckBox) tab.getView().findViewById(R.id.ap_ser_check_box)).setChecked(true);
        ((TextView) tab.getView().findViewById(R.id.play_count)).setText("5");
        // After one press of save_play_count, the test reads back both check-box settings and the
        // count. Two different AppPreferences classes are involved: this package's and
        // app.base.core's.
        click(R.id.save_play_count);
        assertTrue(AppPreferences.getVboxTopFlag(activity));
        assertTrue(app.base.core.AppPreferences.isApServer(activity));
        assertEquals(5, app.base.core.AppPreferences.getVisitPayCount(activity));
    }

    @Test
    public void aPlayCountThatIsNotANumberKeepsTheSavedOne() throws Exception {
        tab = Screens.tab(activity, 1);
        ((TextView) tab.getView().findViewById(R.id.play_count)).setText("4");
        // The first save stores 4. The second save, with text that is not a number, must leave 4
        // in place rather than store something else.
        click(R.id.save_play_count);
        ((TextView) tab.getView().findViewById(R.id.play_count)).setText("abc");
        click(R.id.save_play_count);
        assertEquals(4, app.base.core.AppPreferences.getVisitPayCount(activity));
    }

    @Test
    public void eachButtonStartsItsJob() throws Exception {
        tab = Screens.tab(activity, 1);
        ShadowApplication app = shadowOf(activity.getApplication());
        // Drains the services the app started on its own, so each later getNextStartedService
        // returns only what a click started. The body is empty because the call in the condition
        // does the draining.
        while (app.getNextStartedService() != null) {
            // the services the app started by itself
        }

        // Each click is checked at once against the next recorded service, activity or toast.
        // Services and activities are consumed in order, so the order of clicks matters.
        click(R.id.upgrade_app_btn);
        Intent update = app.getNextStartedService();
        assertEquals(VBoxVersionUpdateServer.class.getName(), update.getComponent().getClassName());
        assertEquals("cn.soldalix.vbox.action.CHECK_VERSION_UPDATE", update.getAction());
        assertEquals("后台检查更新中", ShadowToast.getTextOfLatestToast());
        click(R.id.upload_log_btn);
        assertEquals(UploadLogFileService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals("上传日志中", ShadowToast.getTextOfLatestToast());
        click(R.id.btn1);
        assertEquals(VBoxService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        click(R.id.device_test_btn);
        assertEquals(DeviceTest.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.btn5);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Reboot broadcasts the reboot action and records the time of the last reboot.
        click(R.id.reboot_app_btn);
        assertEquals("tchip.intent.ACTION_REBOOT", app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1).getAction());
        assertNotNull(AppPreferences.getLastRebootTime(activity));

        // The light button switches the eight lights on, as json on the serial port.
        click(R.id.onOrOffLight);
        // The button's label switches to "灯光(ON)" as soon as it is clicked.
        assertEquals("灯光(ON)", text(R.id.onOrOffLight));
        // Polls the serial port's recorded output for the expected text. serialText returns an
        // empty string until the port exists.
        Screens.runUntil(() -> serialText().contains("0010010d0r7IZ0R01"));
        assertTrue(serialText().contains("0010010d0r7IZ0R01"));

        // Restart: a relaunch in 30 ms, then the process ends.
        click(R.id.restart_app_btn);
        // Looks through every scheduled alarm for one whose PendingIntent starts VBoxActivity. The
        // results are OR-ed together, so any matching alarm passes the check.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        boolean relaunch = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            relaunch |= shadowOf(alarm.operation).isActivity()
                    && VBoxActivity.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue(relaunch);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Decodes everything written to the serial port so far as UTF-8. It returns an empty string
     * when the helper has no port.
     */
    private static String serialText() {
        SerialPortHelper helper = SerialPortHelper.getInstance(MGApp.getInstance());
        return helper.serialPort == null ? "" : new String(helper.serialPort.getWrittenBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void authorizeAsksTheServer() throws Exception {
        tab = Screens.tab(activity, 1);
        // Port 0 lets the system pick a free port, with a backlog of 1, bound to loopback only.
        // AndroidHost.pointAt sends the app's requests to it. The accept runs on another thread,
        // so the click can proceed. Its result is the first request line, or the exception's text,
        // so an error shows in the assertion message.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String address = "http://127.0.0.1:" + server.getLocalPort();
            AndroidHost.pointAt(address);
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    // Reads the request line, answers nothing.
                    return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                } catch (Exception e) {
                    return e.toString();
                }
            });
            click(R.id.btn);
            // The server never replies. Only the request line is checked, and the wait is capped
            // at 5 seconds. The try block then closes the server.
            assertEquals("GET /terminal/vbox/auth.json HTTP/1.1", request.get(5, TimeUnit.SECONDS));
        }
    }
}
