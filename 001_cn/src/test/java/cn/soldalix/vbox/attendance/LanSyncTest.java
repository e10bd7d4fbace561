/*
 * Sends datagrams from the other box to the box's UDP server and checks its answers and its
 * records. setUp records a check-in of band 1 a minute before the class loaded. The first test
 * asks about band 1 and then band 2 with ask_in, then asks ask_time about band 1. The second
 * checks that a datagram repeated within 300 ms is answered once and one sent later is answered
 * again.
 */
package cn.soldalix.vbox.attendance;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import cn.soldalix.vbox.host.BoxRunner;

import static org.junit.Assert.assertEquals;

/**
 * NettyUdpServerService, started by MGApp: the box answers the attendance questions of another
 * box of its school on the LAN (here a socket on loopback).
 */
@RunWith(BoxRunner.class)
public class LanSyncTest {
    private static final String BAND_1 = "C0:00:00:00:00:01";
    private static final String BAND_2 = "C0:00:00:00:00:02";
    /**
     * Fixed once when the class loads, so setUp's check-in and the expected reply use the same
     * value.
     */
    private static final long CHECKED_IN = System.currentTimeMillis() - 60000;

    private SchoolBox box;
    private final String today = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());

    @Before
    public void setUp() throws Exception {
        box = new SchoolBox("1").launch();
        // The box checked band 1 in a minute ago.
        SchoolBox.checkIn(BAND_1, "1001", today, CHECKED_IN);
    }

    @After
    public void tearDown() {
        box.stop();
    }

    /**
     * The outer JSON carries topic, action and content. The content is the inner record as an
     * escaped JSON string, with timeStamp as a bare number. For example,
     * question("attendance/ask_in", "0", BAND_1, now) asks about band 1 in section 3 at 090000
     * today.
     */
    private String question(String topic, String action, String band, long timeStamp) {
        return "{\"topic\":\"" + topic + "\",\"action\":\"" + action + "\",\"content\":\"{\\\"cardId\\\":\\\"" + band
                + "\\\",\\\"date\\\":\\\"" + today + "\\\",\\\"section\\\":\\\"3\\\",\\\"punchType\\\":\\\"3\\\","
                + "\\\"inState\\\":\\\"1\\\",\\\"outState\\\":\\\"0\\\",\\\"time\\\":\\\"090000\\\",\\\"timeStamp\\\":"
                + timeStamp + "}\"}";
    }

    @Test
    public void theOtherBoxsQuestionsAreAnswered() throws Exception {
        long now = System.currentTimeMillis();
        // ask_in about band 1: the box's earlier check-in is the answer.
        box.sendFromOtherBox(question("attendance/ask_in", "0", BAND_1, now));
        box.until("the reply", () -> !box.heard("attendance/reply").isEmpty());
        // Gson gives the number as a Double; longValue is exact for millisecond times, which stay
        // below 2^53.
        assertEquals(CHECKED_IN, ((Number) box.heard("attendance/reply").get(0).get("timeStamp")).longValue());

        // ask_in about band 2, which the box has not seen: it keeps the other box's check-in
        // (uploaded by that box) and does not answer.
        box.sendFromOtherBox(question("attendance/ask_in", "0", BAND_2, now));
        // Index 1 because rows are read in _id order and setUp's check-in is row 0.
        box.until("the other box's check-in", () -> SchoolBox.attendanceRows().size() == 2);
        Map<String, String> row = SchoolBox.attendanceRows().get(1);
        assertEquals(BAND_2, row.get("cId"));
        assertEquals("1", row.get("upl"));
        assertEquals(String.valueOf(now), row.get("timestamp"));

        // ask_time about band 1 seen leaving before the box's check-in: the band came back in.
        box.sendFromOtherBox(question("attendance/ask_time", "1", BAND_1, CHECKED_IN - 30000));
        box.until("the reply_time", () -> !box.heard("attendance/reply_time").isEmpty());
        // The ask_time about band 1 must not add an attendance/reply; only its own reply_time.
        assertEquals(1, box.heard("attendance/reply").size());
    }

    @Test
    public void aQuestionSentTwiceWithin300MsIsAnsweredOnce() throws Exception {
        String ask = question("attendance/ask_in", "0", BAND_1, System.currentTimeMillis());
        box.sendFromOtherBox(ask);
        box.sendFromOtherBox(ask);
        box.until("the reply", () -> !box.heard("attendance/reply").isEmpty());
        // 400 ms of real time, longer than the 300 ms window, so a late second reply to the
        // duplicate would show up.
        Thread.sleep(400);
        assertEquals(1, box.heard("attendance/reply").size());

        // Sent after the window, the same datagram is answered again.
        box.sendFromOtherBox(ask);
        box.until("the second reply", () -> box.heard("attendance/reply").size() == 2);
    }
}
