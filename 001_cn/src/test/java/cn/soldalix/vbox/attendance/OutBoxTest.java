/*
 * Runs a box with orientation 2 and follows one check-in from attendance/record_out to the
 * ask_time question. The test sends the check-in from the other box, lets the band and a badge
 * pass the scan, then advertises the badge alone. The other box's answerer replies to ask_time
 * with reply_time, after which the question must not repeat for 30 s of the box's clock.
 */
package cn.soldalix.vbox.attendance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import cn.soldalix.groups.MGApp;
import cn.soldalix.vbox.host.BoxRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * VBoxAttandanceDataCheckService in a box of the way out (type and orientation 2, the app's normal
 * mode): the check-ins the boxes inside send it (attendance/record_out) wait for the band to
 * leave; a band gone from its scan is asked about (attendance/ask_time).
 */
@RunWith(BoxRunner.class)
public class OutBoxTest {
    private static final String BAND_1 = "C0:00:00:00:00:01";
    private final String today = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());

    private SchoolBox box;

    @Before
    public void setUp() throws Exception {
        // Orientation "2" puts the box on the way out, as openAllDay sets it in the server data.
        box = new SchoolBox("2").launch();
        box.until("the scan", () -> !Bands.scanCallbacks().isEmpty());
    }

    @After
    public void tearDown() {
        box.stop();
    }

    @Test
    public void aBandGoneFromTheScanIsAskedAboutUntilTheOtherBoxSaysItIsBackIn() throws Exception {
        assertTrue(MGApp.getInstance().isNormalMode());
        // Ten minutes before now, so a later sighting of the band is sure to give a larger
        // timestamp.
        long checkedIn = System.currentTimeMillis() - 600000;
        box.sendFromOtherBox("{\"topic\":\"attendance/record_out\",\"action\":\"0\",\"content\":\"{\\\"cardId\\\":\\\""
                + BAND_1 + "\\\",\\\"date\\\":\\\"" + today + "\\\",\\\"section\\\":\\\"3\\\",\\\"punchType\\\":\\\"3\\\","
                + "\\\"inState\\\":\\\"1\\\",\\\"outState\\\":\\\"0\\\",\\\"time\\\":\\\"080000\\\",\\\"upload\\\":\\\"1\\\","
                + "\\\"timeStamp\\\":" + checkedIn + "}\"}");
        box.until("the check-in waiting for the way out", () -> !SchoolBox.attendanceRows().isEmpty());
        Map<String, String> row = SchoolBox.attendanceRows().get(0);
        // The row is stored with section "100", not the "3" sent, and with out_state still "0": it
        // waits for the band to leave.
        assertEquals("100", row.get("section"));
        assertEquals("0", row.get("out_state"));

        // The band passes the box (with a badge that stays), then is gone.
        Bands.advertise(Arrays.asList(Bands.scanResult("VBand01", BAND_1, 0, 0),
                Bands.scanResult("VBadge02", "C0:00:00:00:00:02", 0, 0)));
        // Ten 1-second steps of the clock while the band is in the scan; its row's timestamp then
        // moves past checkedIn.
        box.advance(Duration.ofSeconds(10));
        assertTrue(Long.parseLong(SchoolBox.attendanceRows().get(0).get("timestamp")) > checkedIn);
        // The answerer is set before the band disappears, so the first ask_time already gets a
        // reply_time; any other datagram gets no answer.
        box.answerer = json -> json.contains("attendance/ask_time") ? "{\"topic\":\"attendance/reply_time\"}" : null;
        // Only the badge is advertised now, so the band is missing from this scan.
        Bands.advertise(Collections.singletonList(Bands.scanResult("VBadge02", "C0:00:00:00:00:02", 0, 0)));
        box.until("the question", () -> !box.heard("attendance/ask_time").isEmpty());
        Map<String, Object> asked = SchoolBox.content(box.heard("attendance/ask_time").get(0));
        assertEquals(BAND_1, asked.get("cardId"));
        assertEquals("100", asked.get("section"));
        assertTrue(box.heard("attendance/ask_in").isEmpty());

        // The other box saw it back in: it is not asked about again.
        box.run(Duration.ofMillis(500));
        int asks = box.heard("attendance/ask_time").size();
        box.advance(Duration.ofSeconds(30));
        // The count taken after the reply must stay the same over 30 s of clock.
        assertEquals(asks, box.heard("attendance/ask_time").size());
    }
}
