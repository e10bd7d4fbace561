/*
 * Drives the box's auto-recording against a local test server. Before the activity starts, each
 * test starts the server on a free port, points the host at it and binds the stream provider. The
 * timetable test queues a pull command and waits until a recording is scheduled and the place
 * detail has been fetched. It then moves the main looper's clock past a cell's start and end,
 * checking the provider's status JSON and the server's requests at each step. The type 30 tests
 * dispatch an MQTT payload directly and check the scheduler and the provider in the same way.
 */
package cn.soldalix.vbox.live;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.autorecord.AutoRecordScheduler;
import app.mqtt.MqttManager2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.handler.BackgroundHandler;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.ModelRunner;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vlive.provider.SydaVikRemoteService;
import cn.soldalix.vbox.host.MainLooper;
import standin.server.VBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Auto-recording on a V-screen box: the recording timetable from the server starts and stops the
 * push of the camera's stream through the provider at the cells' times and commits each
 * recording; a sys/vbox type "30" message schedules a single recording.
 */
@RunWith(ModelRunner.class)
@ModelRunner.Model("LIANGZUAN.VSCREEN")
public class AutoRecordTest {
    /**
     * Checked against the player_url in the provider status, with its slashes escaped the way the
     * status JSON writes them.
     */
    private static final String CAMERA = "admin:admin@127.0.0.1:554/cam/realmonitor?channel=1&subtype=0";

    private VBoxServer server;
    private LiveBox box;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, and getBaseUrl passes that port on to the
        // host.
        server = VBoxServer.start(0);
        // Empties the command queue, so the only commands the box sees are the ones a test queues.
        server.clearCommands();
        box = new LiveBox();
        AndroidHost.pointAt(server.getBaseUrl());
        // Blocks until the provider link and the live worker are up, so the status checks below
        // can reach the provider.
        box.installProvider();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean scheduled() {
        // Read by reflection from a static field of AutoRecordScheduler. It is null while nothing
        // has created the scheduler in this process.
        BackgroundHandler scheduler = ReflectionHelpers.getStaticField(AutoRecordScheduler.class, "scheduler");
        // A recording counts as scheduled only if a message with what 1 is still queued; messages
        // that have already run do not count.
        return scheduler != null && scheduler.getHandler().hasMessages(1);
    }

    private static String providerStatus() {
        SydaVikRemoteService provider = MGApp.getInstance().screenHelper.getRemoteService();
        try {
            // The provider reports an empty object, "{}", while it pushes nothing, and its relay
            // and player URLs while a push runs.
            return provider.getPlayerStatus();
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theTimetableStartsAndStopsThePushAtItsTimesAndCommitsTheRecording() throws Exception {
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("id", 1L);
        cell.put("tableId", 7L);
        // The times are relative to now. The test advances 20 s to reach the start and another 70
        // s to reach the end, which is 1:30 in all.
        cell.put("startTime", "+0:20");
        cell.put("endTime", "+1:30");
        List<Object> cells = new ArrayList<>();
        cells.add(cell);
        ((Map<String, Object>) server.data().get("recordingTimetable")).put("cells", cells);
        // The queued command is what makes the box pull the timetable once the activity is talking
        // to the server.
        server.queueCommand("vbox_notice_pull_recording_timetable");

        Robolectric.buildActivity(VBoxActivity.class).setup();
        // Both conditions are needed: the start message is queued, and the place detail was
        // requested exactly once.
        MainLooper.until("the recording timetable", () -> scheduled()
                && server.requests("/terminal/vision/place/detail").size() == 1);
        assertEquals("{}", providerStatus());

        // Moves the clock to the cell's start. The wait after it runs the looper because the push
        // begins asynchronously.
        MainLooper.advance(Duration.ofSeconds(20));
        // JSON escapes each slash as \/, which the Java literal writes as \\/.
        MainLooper.until("the push", () -> providerStatus().contains("\"relay_stream_url\":[\"rtmp:\\/\\/127.0.0.1:1935\\/live\\/cell-1\"]"));
        assertTrue(providerStatus().contains("\"player_url\":\"" + CAMERA.replace("/", "\\/") + "\""));
        // Exactly one recording-path request is made when cell 1 starts, and no commit has been
        // sent yet.
        assertEquals(1, server.requests("/terminal/autorecording/getRecordingPath/1").size());
        assertTrue(server.requests("/terminal/autorecording/callback").isEmpty());

        // 20 s plus 70 s is 90 s, which reaches the cell's end at 1:30.
        MainLooper.advance(Duration.ofSeconds(70));
        MainLooper.until("the commit", () -> server.requests("/terminal/autorecording/callback").size() == 1);
        // Stopping the push returns the provider to the empty status.
        assertEquals("{}", providerStatus());
        assertTrue(server.requests("/terminal/autorecording/callback").get(0).body.contains("\"cellId\":1"));
        assertTrue(server.requests("/terminal/autorecording/callback").get(0).body.contains("\"code\":\"1\""));
    }

    private static void sysVbox(String pushUrl, long start, long end) {
        // The start and end are sent as GMT-formatted strings, and an empty pushUrl goes out as an
        // empty string.
        String payload = "{\"type\":\"30\",\"pushUrl\":\"" + pushUrl + "\",\"watchUrl\":\"http://127.0.0.1:8080/live/single\","
                + "\"pushStartTime\":\"" + DateUtil.formatGmt(null, start) + "\",\"pushEndTime\":\"" + DateUtil.formatGmt(null, end) + "\"}";
        // Handed straight to the message dispatcher, as if it had arrived from the broker.
        MqttManager2.dispatchMessage(LiveBox.app(), payload.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * At its start the single recording checks that the camera answers a ping (127.0.0.1, through
     * the host's /system/bin/ping), pushes its stream to the message's URL through the provider,
     * and stops the push at its end.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void aType30MessageRecordsOnceFromItsStartToItsEnd() throws Exception {
        ((Map<String, Object>) server.data().get("recordingTimetable")).put("cells", new ArrayList<>());
        Robolectric.buildActivity(VBoxActivity.class).setup();
        // the data loop's camera check answers, so it applies the (empty) timetable first
        MainLooper.until("the data loop's timetable", () -> ShadowLog.getLogsForTag("AUTO_RECORD_VIDEO_HANDLER").stream()
                .anyMatch(item -> item.msg.equals("cells is null")));
        long now = System.currentTimeMillis();
        // The recording starts 10 s from now and ends 90 s from now.
        sysVbox("rtmp://127.0.0.1:1935/live/single", now + 10000, now + 90000);
        assertTrue(scheduled());

        // After 5 s the start is not yet due, so the provider is still idle. The next 6 s carry
        // the clock past the 10 s start.
        MainLooper.advance(Duration.ofSeconds(5));
        assertEquals("{}", providerStatus());
        MainLooper.advance(Duration.ofSeconds(6));
        MainLooper.until("the push", () -> providerStatus().contains("\"relay_stream_url\":[\"rtmp:\\/\\/127.0.0.1:1935\\/live\\/single\"]"));
        assertTrue(providerStatus().contains("\"player_url\":\"" + CAMERA.replace("/", "\\/") + "\""));

        // 80 s more brings the clock to 91 s, past the 90 s end.
        MainLooper.advance(Duration.ofSeconds(80));
        MainLooper.until("the end of the push", () -> "{}".equals(providerStatus()));
        // Unlike a timetable cell, the single recording sends no commit callback, and nothing is
        // left scheduled afterwards.
        assertTrue(server.requests("/terminal/autorecording/callback").isEmpty());
        assertFalse(scheduled());
    }

    @Test
    public void aType30MessageWithoutAPushUrlSchedulesNothing() throws Exception {
        long now = System.currentTimeMillis();
        // No activity is set up here. A message with an empty pushUrl leaves nothing queued.
        sysVbox("", now + 10000, now + 90000);
        assertFalse(scheduled());
    }
}
