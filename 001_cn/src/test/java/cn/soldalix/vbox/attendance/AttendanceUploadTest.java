/*
 * Drives a launched box and checks what its attendance uploaders post to the server's
 * addWorkAttendance path. It covers two kinds of cards: those of the all-day time slot (section 4)
 * built from the scan, and those of section 3 built from check-ins inserted straight into the
 * attendance records. Each test gets a fresh SchoolBox in setUp and stops it in tearDown, so
 * services, sockets and server data never carry over. postedCards re-parses every recorded request
 * on each call, so it can sit inside an until poll and always see the latest posts.
 */
package cn.soldalix.vbox.attendance;


import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.soldalix.vbox.host.BoxRunner;
import standin.server.VBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The uploads of attendance: VBoxAttandaceUploadServer posts the devices the scan sees in the open
 * time slot every 3 minutes; VBoxAttandanceInOutUploadService posts the check-ins not yet
 * uploaded every 30 s, marks them uploaded and removes the records of other days and schools.
 */
@RunWith(BoxRunner.class)
public class AttendanceUploadTest {
    private static final String ATTENDANCE = "/business/workAttendance/add/addWorkAttendance";
    /**
     * Six digits of year, month and day from the JVM's clock, as the box writes dates. It is
     * compared with each posted card's date field.
     */
    private final String today = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());

    private SchoolBox box;

    @Before
    public void setUp() throws Exception {
        box = new SchoolBox("1").launch();
    }

    @After
    public void tearDown() {
        box.stop();
    }

    /** The cards of the attendance posts whose cards are in this section. */
    private List<Map<String, Object>> postedCards(String section) {
        // Gson reads each body into a Map, so strings stay strings and any JSON number comes back
        // as a Double; that is why the card fields are compared as strings.
        List<Map<String, Object>> cards = new ArrayList<>();
        for (VBoxServer.Recorded r : box.server.requests(ATTENDANCE)) {
            Map<String, Object> body = new Gson().fromJson(r.body, new TypeToken<Map<String, Object>>() { }.getType());
            for (Object card : (List<?>) body.get("cards")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> c = (Map<String, Object>) card;
                if (section.equals(c.get("section"))) {
                    // The post's terminalType is asserted for every matching card, so a wrong
                    // value fails the caller's poll rather than filtering the card out.
                    assertEquals("1000", body.get("terminalType"));
                    cards.add(c);
                }
            }
        }
        return cards;
    }

    @Test
    public void theDevicesOfTheOpenTimeSlotArePostedEveryThreeMinutes() throws Exception {
        // advertise reaches only callbacks already registered with the LE scanner, so advertising
        // before the scan starts would drop the devices.
        box.until("the scan", () -> !Bands.scanCallbacks().isEmpty());
        Bands.advertise(Arrays.asList(Bands.scanResult("VBand01", "C0:00:00:00:00:01", 0, 0),
                Bands.scanResult("VBadge02", "C0:00:00:00:00:02", 0, 0)));
        // The first run came with the time slots, before the scan saw anything.
        assertTrue(postedCards("4").isEmpty());

        // Three minutes in 5-second steps is 36 passes of 50 ms real time each, about 1.8 s in
        // all, so the 3-minute upload period comes round once.
        box.advance(Duration.ofMinutes(3), Duration.ofSeconds(5));
        box.until("the class attendance", () -> postedCards("4").size() == 2);
        List<Map<String, Object>> cards = postedCards("4");
        // Compared as sets, so the order of the two cards in the posts does not matter.
        assertEquals(new HashSet<>(Arrays.asList("C0:00:00:00:00:01", "C0:00:00:00:00:02")),
                new HashSet<>(Arrays.asList(cards.get(0).get("cardId"), cards.get(1).get("cardId"))));
        assertEquals(today, cards.get(0).get("date"));
        // Cards from the scan carry an all-zero time, unlike the 080000 that checkIn writes.
        assertEquals("000000", cards.get(0).get("time"));
        assertEquals("3", cards.get(0).get("punchType"));
    }

    @Test
    public void checkInsArePostedAndMarkedUploaded() throws Exception {
        SchoolBox.checkIn("C0:00:00:00:00:01", "1001", today, System.currentTimeMillis());
        SchoolBox.checkIn("C0:00:00:00:00:02", "1001", today, System.currentTimeMillis());

        // checkIn inserts rows with upl "0"; waiting until every row reads "1" means the upload
        // finished before the posts are read.
        box.until("the records marked uploaded", () -> SchoolBox.attendanceRows().stream()
                .allMatch(row -> "1".equals(row.get("upl"))));
        List<Map<String, Object>> cards = postedCards("3");
        // The cards are expected in the order the check-ins were inserted.
        assertEquals("C0:00:00:00:00:01", cards.get(0).get("cardId"));
        assertEquals("C0:00:00:00:00:02", cards.get(1).get("cardId"));
        assertEquals(today, cards.get(0).get("date"));
        assertEquals("080000", cards.get(0).get("time"));
    }

    @Test
    public void aRecordOfAnotherSchoolIsNotPostedAndGoesWithTheDaysBefore() throws Exception {
        SchoolBox.checkIn("C0:00:00:00:00:09", "2002", today, System.currentTimeMillis());
        // One day earlier in milliseconds; the date string is formatted from the same instant, so
        // the record's date and timestamp agree.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        SchoolBox.checkIn("C0:00:00:00:00:08", "1001", new SimpleDateFormat("yyMMdd", Locale.US).format(new Date(yesterday)), yesterday);
        SchoolBox.checkIn("C0:00:00:00:00:01", "1001", today, System.currentTimeMillis());

        // The condition holds once both the other school's row and yesterday's row are gone and
        // the single row left is marked uploaded.
        box.until("the cleanup after the upload", () -> SchoolBox.attendanceRows().size() == 1
                && "1".equals(SchoolBox.attendanceRows().get(0).get("upl")));
        assertEquals("C0:00:00:00:00:01", SchoolBox.attendanceRows().get(0).get("cId"));
        for (Map<String, Object> card : postedCards("3")) {
            assertNotEquals("C0:00:00:00:00:09", card.get("cardId"));
        }
    }
}
