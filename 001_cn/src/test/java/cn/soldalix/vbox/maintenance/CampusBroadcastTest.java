/*
 * Tests campus broadcasts against a local test server. setUp points the host at the server, clears
 * VBoxManager's singleton, installs media playback and waits for the broadcast service to be
 * bound. broadcastNow puts one weekly item into the server's data, and weekMessage dispatches the
 * type 23 trigger. Each test then waits on the server's requests: the list fetch, the audio
 * download and the play report. A disabled item must neither play nor keep an enabled item behind
 * it from playing.
 */
package cn.soldalix.vbox.maintenance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.mqtt.MqttManager2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.BoxRunner;
import cn.soldalix.vbox.host.HostMedia;
import standin.server.VBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The campus audio broadcast: a type "23" message of MQTT's sys/vbox makes IpBroadcastPayServer
 * fetch the broadcast list; at an item's time its audio is downloaded, played and its play status
 * reported to the server.
 */
@RunWith(BoxRunner.class)
public class CampusBroadcastTest {
    private VBoxServer server;
    private Upkeep box;

    @Before
    public void setUp() throws Exception {
        server = VBoxServer.start(0);
        server.clearCommands();
        box = new Upkeep();
        AndroidHost.pointAt(server.getBaseUrl());
        // Nulling the static instance makes the next use build a new manager in this test.
        org.robolectric.util.ReflectionHelpers.setStaticField(VBoxManager.class, "sInstance", null);
        HostMedia.install();
        // Waits until the service is bound, before any message is sent.
        box.until("the broadcast service bound", Duration.ZERO, () -> MGApp.getInstance().ipBroadcastService != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** One weekly broadcast of the shipped chime, every day from now on. */
    private void broadcastNow(String status) {
        Map<String, Object> media = new LinkedHashMap<>();
        media.put("id", 711L);
        // The file id names the download path, /commons/file/chime.wav, whose request is counted
        // below.
        media.put("fileId", "chime.wav");
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", 71L);
        item.put("type", "week");
        item.put("status", status);
        // All seven days, so the item is due whatever the weekday.
        item.put("days", "[1,2,3,4,5,6,7]");
        // Start and end are given relative to now, so the window is already open when the service
        // checks.
        item.put("dayStartTime", "+0");
        item.put("dayEndTime", "+30");
        item.put("count", 1L);
        List<Object> medias = new ArrayList<>();
        medias.add(media);
        item.put("medias", medias);
        List<Object> list = new ArrayList<>();
        list.add(item);
        // Replaces any broadcast list that was set up earlier in the server's data.
        server.data().put("broadcasts", list);
    }

    /** What MqttManager hands on from topic sys/vbox. */
    private static void weekMessage() {
        // getBytes uses the platform's default charset, which is enough for this ASCII payload.
        MqttManager2.dispatchMessage(Upkeep.app(), "{\"type\":\"23\",\"extensionType\":\"week\"}".getBytes());
    }

    @Test
    public void aBroadcastIsPlayedAtItsTimeAndReported() throws Exception {
        broadcastNow("1");
        weekMessage();
        // The list must be fetched within 2 s of the message.
        box.until("the broadcast list", Duration.ofSeconds(2), () ->
                !server.requests("/business/broadcast/terminal/list").isEmpty());

        // the service's 5 s tick finds it due, downloads and plays it (1 s of sound)
        box.until("the play report", Duration.ofSeconds(20), () ->
                !server.requests("/business/broadcast/play").isEmpty());
        // The audio is downloaded exactly once.
        assertEquals(1, server.requests("/commons/file/chime.wav").size());
        String report = server.requests("/business/broadcast/play").get(0).body;
        // The report body is passed as the assertion message, so a failure shows what was sent.
        assertTrue(report, report.contains("\"broadcastId\":71") && report.contains("\"status\":\"2\""));
    }

    @Test
    public void anItemWhoseStatusIsNotOneIsNotPlayed() throws Exception {
        broadcastNow("0");
        weekMessage();
        box.until("the broadcast list", Duration.ofSeconds(2), () ->
                !server.requests("/business/broadcast/terminal/list").isEmpty());
        // 12 s covers more than two of the service's 5 s ticks, which gives a due item time to be
        // downloaded.
        box.advance(Duration.ofSeconds(12));

        assertTrue(server.requests("/commons/file/chime.wav").isEmpty());
        assertTrue(server.requests("/business/broadcast/play").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anItemAfterADisabledOneIsStillPlayed() throws Exception {
        broadcastNow("1");
        List<Object> list = (List<Object>) server.data().get("broadcasts");
        // A copy of the enabled item gets its own id and status 0 and is put first, so the service
        // meets it before item 71.
        Map<String, Object> disabled = new LinkedHashMap<>((Map<String, Object>) list.get(0));
        disabled.put("id", 70L);
        disabled.put("status", "0");
        list.add(0, disabled);
        weekMessage();

        box.until("the play report", Duration.ofSeconds(20), () ->
                !server.requests("/business/broadcast/play").isEmpty());
        String report = server.requests("/business/broadcast/play").get(0).body;
        // Only the enabled item's id reaches the report.
        assertTrue(report, report.contains("\"broadcastId\":71"));
    }
}
