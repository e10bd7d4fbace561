/*
 * Checks the data loop that runs after authorization against a local VBoxServer. It checks which
 * requests carry school id 1001, box id 3101 or the client id, and which services start with which
 * extras. It also checks the network push to /terminal/vbox/cmd, whose reply carries a command.
 * Commands are queued on the server before launch and handed out one per push: check_update acts
 * after the first push, and upload_log only after the second one, 60 s later. An unknown command
 * starts nothing.
 */
package cn.soldalix.vbox.session;

import cn.soldalix.vbox.host.BoxRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import app.mqtt.MqttManager2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.services.UploadLogFileService;
import cn.soldalix.groups.logic.services.VBoxAttandaceUploadServer;
import cn.soldalix.groups.logic.services.VBoxAttandanceDataCheckService;
import cn.soldalix.groups.logic.services.VBoxAttandanceInOutUploadService;
import cn.soldalix.groups.logic.services.VBoxSportUploadServer;
import cn.soldalix.groups.logic.services.VBoxVersionUpdateServer;
import cn.soldalix.vbox.host.MainLooper;
import cn.soldalix.vbox.host.AndroidHost;
import standin.server.VBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The data loop of VBoxDataFragment after the authorization: the box's data, the services each
 * answer feeds, and the network configuration it pushes every 60 s with the command it gets back.
 */
@RunWith(BoxRunner.class)
public class DataLoopTest {
    private VBoxServer server;

    @Before
    public void setUp() throws Exception {
        server = VBoxServer.start(0);
        // Any queued commands are cleared, so only the ones a test queues reach the box.
        server.clearCommands();
        Box.pointAt(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The box counts as authorized once exactly one place-detail request and one command push have
     * been recorded, that is, once the loop has run once.
     */
    private void authorized() throws InterruptedException {
        Box.launch();
        MainLooper.until("the data loop's requests", () -> server.requests("/terminal/vision/place/detail").size() == 1
                && server.requests("/terminal/vbox/cmd").size() == 1);
    }

    @Test
    public void theDataLoopAsksForItsDataAndStartsTheServices() throws Exception {
        authorized();
        MainLooper.until("the attendance services", () -> !AndroidHost.starts(VBoxAttandanceInOutUploadService.class).isEmpty());
        MainLooper.until("the vision device", () -> VBoxConfig.get().getMainVVisionDevice() != null);

        // param reads one parameter of a recorded request. The school id 1001 and the box id 3101
        // are the values the authorization test sees set from the server's answer.
        assertEquals("1001", server.requests("/business/timetable/times.json").get(0).param("schoolId"));
        assertEquals(1, server.requests("/terminal/vbracelet/user/list/3101").size());
        assertEquals("1001", server.requests("/terminal/viot/listStatus/1001").get(0).param("schoolId"));
        assertEquals("1001", server.requests("/business/workAttendance/list/listWorkAttendanceNotifySettings").get(0).param("schoolId"));
        assertEquals(MGApp.getClientId(Box.app()), server.requests("/terminal/vision/place/detail").get(0).param("boxSerialNumber"));

        assertEquals("1001", AndroidHost.starts(VBoxAttandaceUploadServer.class).get(0).getStringExtra("text"));
        assertTrue(AndroidHost.starts(VBoxSportUploadServer.class).stream()
                .anyMatch(i -> "3101".equals(i.getStringExtra("group_number"))));
        // Only one data-check service start is expected.
        assertEquals(1, AndroidHost.starts(VBoxAttandanceDataCheckService.class).size());
        // section 100 is handed over apart from the attendance sections
        assertEquals(2, MGApp.getInstance().getAttendanceSettings().size());
        assertEquals("127.0.0.1", VBoxConfig.get().getMainVVisionDevice().localAddress);
    }

    @Test
    public void everyMinuteTheNetworkConfigGoesOutAndTheServerCommandIsCarriedOut() throws Exception {
        // The order of queueing decides the order of action: check_update goes with the first push
        // and upload_log with the second. That is why the log upload is asserted absent until the
        // second push.
        server.queueCommand("check_update");
        server.queueCommand("upload_log");
        authorized();
        MainLooper.until("the version check", () -> AndroidHost.starts(VBoxVersionUpdateServer.class).stream()
                .anyMatch(i -> "cn.soldalix.vbox.action.CHECK_VERSION_UPDATE".equals(i.getAction())));
        assertTrue(AndroidHost.starts(UploadLogFileService.class).isEmpty());
        // Only the presence of ipAddress is checked, because its value depends on the machine
        // running the test.
        assertNotNull(server.requests("/terminal/vbox/cmd").get(0).param("ipAddress"));

        // The id is added just before the second push. That push is expected to upload it as
        // {"idList":[29]} and then empty playIds.
        MqttManager2.playIds.add(29L);
        // 62 s covers the 60 s push interval with 2 s to spare.
        Box.advanceUntil("the second network push", Duration.ofSeconds(62),
                () -> server.requests("/terminal/vbox/cmd").size() == 2);
        MainLooper.until("the log upload", () -> !AndroidHost.starts(UploadLogFileService.class).isEmpty());
        MainLooper.until("the played ids", () -> server.requests("/terminal/vbox/visit/broadcast/upload").size() == 1);
        assertEquals("{\"idList\":[29]}", server.requests("/terminal/vbox/visit/broadcast/upload").get(0).body);
        assertTrue(MqttManager2.playIds.isEmpty());
    }

    @Test
    public void anUnknownServerCommandIsIgnored() throws Exception {
        server.queueCommand("format_disk");
        authorized();
        // 300 ms of real sleep plus 1 s of looper time gives the reply to the first push time to
        // be acted on before the negative checks.
        Thread.sleep(300);
        MainLooper.advance(Duration.ofSeconds(1));

        // Version-update starts may still happen, but none may carry an action. The
        // CHECK_VERSION_UPDATE action is expected only from the check_update command.
        for (android.content.Intent start : AndroidHost.starts(VBoxVersionUpdateServer.class)) {
            assertNull(start.getAction());
        }
        assertTrue(AndroidHost.starts(UploadLogFileService.class).isEmpty());
        // The one timetable request is the data loop's own, once its camera (127.0.0.1) answers the ping.
        MainLooper.until("the camera check's timetable", () -> !server.requests("/terminal/autorecording/timetable").isEmpty());
        assertEquals(1, server.requests("/terminal/autorecording/timetable").size());
        // A single auth request shows that the unknown command led to no new authorization.
        assertEquals(1, server.requests("/terminal/vbox/auth.json").size());
    }
}
