/*
 * Checks how bracelet messages flow between MQTT, another box on the LAN, the content provider and
 * a band. The first test makes the band connectable and visible, publishes a message through the
 * broker, then follows the BraceletIm row from unsynced to synced, the GB2312 bytes written to the
 * band, and the im/add and im/update datagrams. The second sends the same message twice from the
 * other box, first unsynced and then synced, and expects one row updated in place.
 * hurryTheSyncWorker interrupts the worker's real-time sleeps so the sync fits inside until's 15
 * s.
 */
package cn.soldalix.vbox.attendance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.vbox.host.BoxRunner;
import cn.soldalix.vbox.push.Broker;

import static org.junit.Assert.assertEquals;

/**
 * Bracelet messages (BraceletMsgSyncService with BraceletBoxProvider): a message that arrives over
 * MQTT or from another box is stored unsynced, written to its band over BLE when the scan sees the
 * band, marked synced and announced to the other boxes.
 */
@RunWith(BoxRunner.class)
public class BraceletTest {
    private static final String BAND_1 = "C0:00:00:00:00:01";

    private SchoolBox box;

    @Before
    public void setUp() throws Exception {
        box = new SchoolBox("1").launch();
    }

    @After
    public void tearDown() {
        box.stop();
    }

    private static List<Map<String, String>> messages() {
        // Rows come back in _id order with every value as a string, hence "0" and "1" for
        // syncState.
        return SchoolBox.rows(BoxContract.BraceletIm.CONTENT_URI);
    }

    @Test
    public void aMessageFromTheServerIsWrittenToItsBandAndMarkedSynced() throws Exception {
        box.until("the scan", () -> !Bands.scanCallbacks().isEmpty());
        // Connections are accepted before the band is advertised, so the first connection attempt
        // already finds the message service.
        Bands.acceptConnections(BAND_1);
        Bands.advertise(Collections.singletonList(Bands.scanResult("VBand01", BAND_1, 0, 0)));

        // The message arrives through the broker that authorization named.
        box.until("the push connection", () -> CoreService.getMqttManager() != null && CoreService.getMqttManager().isConnected());
        Broker.publish("sys/bracelet", "{\"cardId\":\"" + BAND_1 + "\",\"content\":\"Hello 1\",\"msgid\":7}");
        box.until("the message stored", () -> !messages().isEmpty());
        assertEquals(BAND_1, messages().get(0).get("cId"));
        assertEquals("0", messages().get(0).get("syncState"));
        box.until("the other boxes told", () -> !box.heard("im/add").isEmpty());
        // msgid was sent as the JSON number 7, and Gson gives it back as the Double 7.0.
        assertEquals(7.0, SchoolBox.content(box.heard("im/add").get(0)).get("msgid"));

        // Each poll interrupts the worker's sleeps before checking. Without this the waits add up
        // to 2 + 8 + 1 s around a message plus 1.5 + 3 s idle, 15.5 s in all, beyond until's 15 s
        // limit.
        box.until("the message synced", () -> {
            hurryTheSyncWorker();
            return "1".equals(messages().get(0).get("syncState"));
        });
        // Written as the band shows it: full-width characters in GB2312.
        assertEquals("Ｈｅｌｌｏ　１", new String(Bands.written(BAND_1), Charset.forName("GB2312")));
        box.until("the sync announced", () -> !box.heard("im/update").isEmpty());
        Map<String, Object> update = SchoolBox.content(box.heard("im/update").get(0));
        assertEquals(BAND_1, update.get("cardId"));
        assertEquals("1", update.get("state"));
    }

    @Test
    public void theOtherBoxsMessagesAndTheirSyncAreKept() throws Exception {
        // The record is escaped twice, once as a JSON string inside the datagram's content and
        // once for Java. Each send appends its own state value, "0" and then "1", and closes the
        // JSON.
        String message = "{\\\"cardId\\\":\\\"C0:00:00:00:00:02\\\",\\\"content\\\":\\\"Hi\\\",\\\"msgid\\\":8,\\\"state\\\":\\\"";
        box.sendFromOtherBox("{\"topic\":\"im/add\",\"content\":\"" + message + "0\\\"}\"}");
        box.until("the message stored", () -> messages().size() == 1);
        assertEquals("0", messages().get(0).get("syncState"));

        box.sendFromOtherBox("{\"topic\":\"im/update\",\"content\":\"" + message + "1\\\"}\"}");
        box.until("the message marked synced", () -> "1".equals(messages().get(0).get("syncState")));
        assertEquals(1, messages().size());
    }

    /**
     * The sync worker waits in real time (Thread.sleep, which the host's clock does not govern):
     * 1.5 s and 3 s around restarting the scan while idle, then for a message 2 s before
     * connecting, 8 s for the band to connect and 1 s after writing. An interrupt ends such a wait
     * early and the worker goes on as after it; the test ends each wait once the band is ready for
     * the next step (never while it is connecting).
     */
    private static void hurryTheSyncWorker() {
        // An interrupt while the band is connecting would end the 8 s wait before the connection
        // is reported, so no thread is touched then.
        if (Bands.connecting(BAND_1)) {
            return;
        }
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = e.getValue();
            int i = 0;
            // Skips the frames of java.lang.Thread at the top, such as sleep and its native
            // variants, to reach the caller. i > 0 means the thread is sleeping inside Thread, and
            // the caller must be run or syncDevice of BraceletMsgSyncService$SyncWorker.
            while (i < stack.length && "java.lang.Thread".equals(stack[i].getClassName())) {
                i++;
            }
            if (i > 0 && i < stack.length && stack[0].getMethodName().startsWith("sleep")
                    && ("syncDevice".equals(stack[i].getMethodName()) || "run".equals(stack[i].getMethodName()))
                    && stack[i].getClassName().endsWith("BraceletMsgSyncService$SyncWorker")) {
                e.getKey().interrupt();
            }
        }
    }
}
