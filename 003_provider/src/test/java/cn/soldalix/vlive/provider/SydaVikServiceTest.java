/*
 * Checks the provider the way a client sees it. Before each test, the service is bound again
 * through ProviderStart.bind and a callback is registered. The callback records every event as "id
 * url" or "id url relay", and the tests assert return codes, the JSON from getPlayerStatus and
 * which event strings arrived. These strings are compared literally. A change in event ids, or in
 * which URL the service reports, breaks the contains checks.
 */
package cn.soldalix.vlive.provider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.soldalix.vlive.provider.callback.ISydaVikCallback;

import static cn.soldalix.vlive.provider.ProviderStart.CAMERA;
import static cn.soldalix.vlive.provider.ProviderStart.CAMERA2;
import static cn.soldalix.vlive.provider.ProviderStart.RELAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SydaVikServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SydaVikRemoteService remote;
    private final List<String> events = new ArrayList<>();

    @Before
    public void bind() throws Exception {
        remote = ProviderStart.bind();
        remote.registerCallback(new ISydaVikCallback.Stub() {
            @Override
            public void onPlayerEvent(String playUrl, long handle, int id, long p1, long p2, String p3, String p4) {
                events.add(id + " " + playUrl);
            }

            @Override
            public void onPublisherEvent(String playUrl, String relayUrl, long handle, int id, long p1, long p2,
                                         String p3, String p4) {
                events.add(id + " " + playUrl + " " + relayUrl);
            }
        });
    }

    @Test
    public void recordsAPullUrlIntoTheRecorderDirectory() throws Exception {
        // Without a recorder directory startRecorder returns -1, so the directory must be set
        // first.
        assertEquals(-1, remote.startRecorder(CAMERA));
        File dir = folder.newFolder();
        assertEquals(0, remote.setRecorderFileDirectory(dir.getPath(), 500));

        assertEquals(0, remote.startRecorder(CAMERA));
        assertEquals(0, remote.stopRecorder(CAMERA));

        // One start and one stop leave exactly one file in the directory.
        assertEquals(1, dir.list().length);
        assertTrue(events.contains("16777250 " + CAMERA));
        // Once stopped, the player is gone from the status, which is then the empty JSON object.
        assertEquals("{}", remote.getPlayerStatus());
    }

    @Test
    public void relaysAPullUrlToAPublisherUntilStopped() throws Exception {
        // An empty relay URL is rejected with -1 before any relay starts.
        assertEquals(-1, remote.startPushStream(CAMERA, ""));
        assertEquals(0, remote.startPushStream(CAMERA, RELAY));
        assertTrue(events.contains("33554436 " + CAMERA + " " + RELAY));

        // The status lists living players under living_url, each as an object with player_url and
        // an array relay_stream_url of its relays.
        JSONObject living = new JSONObject(remote.getPlayerStatus()).getJSONArray("living_url").getJSONObject(0);
        assertEquals(CAMERA, living.getString("player_url"));
        assertEquals(RELAY, living.getJSONArray("relay_stream_url").getString(0));

        assertEquals(0, remote.stopPushStream(CAMERA, RELAY));
        assertEquals("{}", remote.getPlayerStatus());
    }

    @Test
    public void switchesThePlaybackUrlOfARunningPlayer() throws Exception {
        remote.startPushStream(CAMERA, RELAY);

        assertEquals(0, remote.switchPlaybackUrl(CAMERA, CAMERA2));

        JSONObject living = new JSONObject(remote.getPlayerStatus()).getJSONArray("living_url").getJSONObject(0);
        assertEquals(CAMERA2, living.getString("player_url"));
        // A null new URL is rejected with -1. The status above already shows the player under
        // CAMERA2.
        assertEquals(-1, remote.switchPlaybackUrl(CAMERA2, null));
    }

    @Test
    public void statusListsRecordingAndLivingPlayersAndReleaseStopsAll() throws Exception {
        remote.setRecorderFileDirectory(folder.newFolder().getPath(), 500);
        remote.startRecorder(CAMERA);
        remote.startPushStream(CAMERA2, RELAY);

        JSONObject status = new JSONObject(remote.getPlayerStatus());
        // Recording players appear under recording_url as plain strings, while living players are
        // objects. Both kinds are listed at once for different URLs.
        assertEquals(CAMERA, status.getJSONArray("recording_url").getString(0));
        assertEquals(CAMERA2, status.getJSONArray("living_url").getJSONObject(0).getString("player_url"));

        assertEquals(0, remote.releasePlayer());
        assertEquals("{}", remote.getPlayerStatus());
        // releasePlayer also stops the relay of CAMERA2, and the callback must have received
        // publisher event 33554438 for it.
        assertTrue(events.contains("33554438 " + CAMERA2 + " " + RELAY));
    }
}
