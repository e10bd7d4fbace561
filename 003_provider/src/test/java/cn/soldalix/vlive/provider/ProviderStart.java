/*
 * Drives SydaVikService through one fixed sequence. It records into a temporary directory, relays
 * to an RTMP URL, switches the source, stops, starts again, releases everything, and finally
 * passes an empty URL. The order matters: the recorder directory is set before startRecorder,
 * which is otherwise rejected. stopPushStream names CAMERA2 because switchPlaybackUrl has already
 * moved the player away from CAMERA. bind() is also used by SydaVikServiceTest, so a change in how
 * the service is started affects both.
 */
package cn.soldalix.vlive.provider;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import cn.soldalix.vlive.provider.callback.ISydaVikCallback;

/**
 * The start of 003 in its host: binds SydaVikService as 001_cn does and drives each of its jobs,
 * printing every result and the events that reach the registered callback (README: the start
 * command of 003).
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderStart {
    static final String CAMERA = "rtsp://127.0.0.1:554/camera1";
    static final String CAMERA2 = "rtsp://127.0.0.1:554/camera2";
    static final String RELAY = "rtmp://127.0.0.1:1935/live/room1";

    /**
     * Creates the service and delivers one onStartCommand (flags 0, start id 1), so the started
     * path runs before onBind is called directly. The returned binder is then wrapped with
     * asInterface.
     */
    static SydaVikRemoteService bind() {
        Intent intent = new Intent("cn.soldalix.vlive.provider.SydaVikService").setPackage("cn.soldalix.vlive.provider_v2");
        SydaVikService service = Robolectric.buildService(SydaVikService.class, intent).create().startCommand(0, 1).get();
        return SydaVikRemoteService.Stub.asInterface(service.onBind(intent));
    }

    @Test
    public void start() throws Exception {
        SydaVikRemoteService remote = bind();
        // The callback is registered before any job, so events from every later call are printed.
        remote.registerCallback(new ISydaVikCallback.Stub() {
            @Override
            public void onPlayerEvent(String playUrl, long handle, int id, long p1, long p2, String p3, String p4) {
                System.out.println("  player event " + id + " " + playUrl + " " + p3);
            }

            @Override
            public void onPublisherEvent(String playUrl, String relayUrl, long handle, int id, long p1, long p2,
                                         String p3, String p4) {
                System.out.println("  publisher event " + id + " " + playUrl + " -> " + relayUrl);
            }
        });
        File dir = Files.createTempDirectory("recordings").toFile();
        System.out.println("setRecorderFileDirectory: " + remote.setRecorderFileDirectory(dir.getPath(), 500));
        System.out.println("startRecorder: " + remote.startRecorder(CAMERA));
        System.out.println("getPlayerStatus: " + remote.getPlayerStatus());
        System.out.println("stopRecorder: " + remote.stopRecorder(CAMERA));
        System.out.println("recorded files: " + String.join(", ", dir.list()));
        System.out.println("startPushStream: " + remote.startPushStream(CAMERA, RELAY));
        System.out.println("getPlayerStatus: " + remote.getPlayerStatus());
        System.out.println("switchPlaybackUrl: " + remote.switchPlaybackUrl(CAMERA, CAMERA2));
        System.out.println("getPlayerStatus: " + remote.getPlayerStatus());
        System.out.println("stopPushStream: " + remote.stopPushStream(CAMERA2, RELAY));
        // Starts a relay on CAMERA again so that releasePlayer has a running player to stop.
        System.out.println("startPushStream: " + remote.startPushStream(CAMERA, RELAY));
        System.out.println("releasePlayer: " + remote.releasePlayer());
        System.out.println("getPlayerStatus: " + remote.getPlayerStatus());
        // An empty pull URL is expected to return -1, the code for rejected input.
        System.out.println("startRecorder(\"\") (rejected): " + remote.startRecorder(""));
    }
}
