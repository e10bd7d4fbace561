/*
 * Checks that a launched box posts a sport batch three minutes after a band scan starts, and that
 * the batch holds only the bands on its card list. setUp launches a new box for each test and
 * tearDown stops it, so nothing carries over to the next test. The test waits for a scan callback,
 * advertises two bands, advances the box clock and then waits for the request to reach the server.
 */
package cn.soldalix.vbox.attendance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.Arrays;

import cn.soldalix.vbox.host.BoxRunner;

import static org.junit.Assert.assertEquals;

/**
 * VBoxSportUploadServer, started with the group number of the box's card list: every 3 minutes
 * the steps and heart rate of the bands on the card list are posted.
 */
@RunWith(BoxRunner.class)
public class SportUploadTest {
    private static final String SPORT = "/business/sport/batch/upload/data";
    private SchoolBox box;

    @Before
    public void setUp() throws Exception {
        box = new SchoolBox("1").launch();
    }

    @After
    public void tearDown() {
        box.stop();
    }

    @Test
    public void theStepsAndHeartRateOfTheBandsOnTheCardListArePosted() throws Exception {
        // Results advertised before a scan callback is registered would reach no listener and
        // would be lost.
        box.until("the scan", () -> !Bands.scanCallbacks().isEmpty());
        // Band 1 is Li Lei's (card list of group 3101); band 9 is on no card.
        Bands.advertise(Arrays.asList(Bands.scanResult("VBand01", "C0:00:00:00:00:01", 1234, 72),
                Bands.scanResult("VBand09", "C0:00:00:00:00:09", 500, 80)));

        // Moves the box clock past the three-minute upload period so the batch is due.
        box.advance(Duration.ofMinutes(3), Duration.ofSeconds(5));
        box.until("the sport batch", () -> !box.server.requests(SPORT).isEmpty());
        // Only band 01 appears in details, and heartRate is posted as a string while step and
        // userId are numbers.
        assertEquals("{\"details\":[{\"step\":1234,\"userId\":90001,\"heartRate\":\"72\","
                + "\"macAddress\":\"C0:00:00:00:00:01\"}]}", box.server.requests(SPORT).get(0).body);
    }
}
