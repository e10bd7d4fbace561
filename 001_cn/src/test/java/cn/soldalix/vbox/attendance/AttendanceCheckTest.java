/*
 * Each test launches a fresh SchoolBox "1" and waits until the app has registered a BLE scan
 * callback. It then advertises bands, drives time with until, run or advance, and checks the LAN
 * messages recorded by heard(topic) together with the rows in the attendance provider. tearDown
 * stops the box, so no state carries over between tests.
 */
package cn.soldalix.vbox.attendance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.soldalix.vbox.host.BoxRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * VBoxAttandanceDataCheckService, in a class box inside the school: what the scan saw in an
 * attendance section is asked about on the LAN (attendance/ask_in) and recorded in
 * AttendanceBoxProvider.
 */
@RunWith(BoxRunner.class)
public class AttendanceCheckTest {
    private static final String BAND_1 = "C0:00:00:00:00:01";
    private static final String BAND_2 = "C0:00:00:00:00:02";

    private SchoolBox box;

    @Before
    public void setUp() throws Exception {
        box = new SchoolBox("1").launch();
        // Adverts reach only registered scan callbacks, so none are sent before one exists.
        box.until("the scan", () -> !Bands.scanCallbacks().isEmpty());
    }

    @After
    public void tearDown() {
        box.stop();
    }

    @Test
    public void aBandSeenInASectionIsAskedAboutThenRecorded() throws Exception {
        Bands.advertise(Collections.singletonList(Bands.scanResult("VBand01", BAND_1, 1234, 72)));
        box.until("the question", () -> !box.heard("attendance/ask_in").isEmpty());
        Map<String, Object> asked = SchoolBox.content(box.heard("attendance/ask_in").get(0));
        assertEquals(BAND_1, asked.get("cardId"));
        assertEquals("3", asked.get("section"));

        // Nobody answers within 3 s: the box keeps the check-in as its own, to upload, and tells
        // the boxes outside.
        box.until("the record", () -> !box.heard("attendance/record_out").isEmpty());
        List<Map<String, String>> rows = SchoolBox.attendanceRows();
        assertEquals(1, rows.size());
        Map<String, String> row = rows.get(0);
        assertEquals(BAND_1, row.get("cId"));
        assertEquals("3", row.get("section"));
        assertEquals("1", row.get("in_state"));
        assertEquals("0", row.get("out_state"));
        assertEquals("0", row.get("upl"));
        assertEquals("1001", row.get("schoolId"));
        // The recorded time is the time sent in the question, not a later one.
        assertEquals(((Number) asked.get("timeStamp")).longValue(), Long.parseLong(row.get("timestamp")));
        assertEquals(BAND_1, SchoolBox.content(box.heard("attendance/record_out").get(0)).get("cardId"));
    }

    @Test
    public void theOtherBoxsEarlierCheckInIsKeptForTheBandItAnswers() throws Exception {
        // The other box saw band 2 earlier (and uploaded it); it knows nothing of band 1.
        box.answerer = json -> json.contains("attendance/ask_in") && json.contains(BAND_2)
                ? "{\"topic\":\"attendance/reply\",\"action\":\"0\",\"timeStamp\":1000}" : null;
        Bands.advertise(Arrays.asList(Bands.scanResult("VBand01", BAND_1, 0, 0),
                Bands.scanResult("VBand02", BAND_2, 0, 0)));
        box.until("both records", () -> SchoolBox.attendanceRows().size() == 2
                && !box.heard("attendance/record_out").isEmpty());
        // The extra half second lets any further record_out messages arrive before the check that
        // all of them are about band 1.
        box.run(Duration.ofMillis(500));

        for (Map<String, String> row : SchoolBox.attendanceRows()) {
            if (BAND_2.equals(row.get("cId"))) {
                assertEquals("1", row.get("upl"));
                // The row keeps the answering box's timestamp 1000 and is marked as uploaded.
                assertEquals("1000", row.get("timestamp"));
            } else {
                assertEquals("0", row.get("upl"));
                assertTrue(Long.parseLong(row.get("timestamp")) > 1000);
            }
        }
        for (Map<String, Object> out : box.heard("attendance/record_out")) {
            assertEquals(BAND_1, SchoolBox.content(out).get("cardId"));
        }
    }

    @Test
    public void anEmptyScanAsksAndRecordsNothing() throws Exception {
        // An advert named "Phone" carrying a band's address must lead to no question and no row.
        Bands.advertise(Collections.singletonList(Bands.scanResult("Phone", BAND_1, 0, 0)));
        // three passes of the check (every 10 s)
        box.advance(Duration.ofSeconds(30));

        assertTrue(SchoolBox.attendanceRows().isEmpty());
        assertTrue(box.heard("attendance/ask_in").isEmpty());
    }
}
