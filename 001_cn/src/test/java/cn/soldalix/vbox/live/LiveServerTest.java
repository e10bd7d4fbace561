package cn.soldalix.vbox.live;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.sydavik.debug.LiveLogger;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.VLiveWorkerService;
import cn.soldalix.vbox.host.BoxRunner;
import cn.soldalix.vbox.host.MainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The live worker of a V-screen box (VLiveWorkerService): its live server takes one client at a
 * time on TCP port 20006, and it runs ffmpeg (Debian's, through the wrapper's stand-in) to record,
 * merge and push.
 */
@RunWith(BoxRunner.class)
public class LiveServerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theLiveServerTakesOneClientAtATimeOnPort20006() throws Exception {
        new LiveBox().startAsVScreenWithProvider();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (Socket first = new Socket(loopback, 20006)) {
            first.setSoTimeout(5000);
            OutputStream out = first.getOutputStream();
            out.write("live client says hello\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            MainLooper.until("the line at the live server", () -> LiveLogger.logBuffer.toString().contains("live client says hello\n"));

            try (Socket second = new Socket(loopback, 20006)) {
                BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("{\"cmd\":-1,\"code\":1,\"msg\":\"has new client 127.0.0.1 access\"}", in.readLine());
            }
        }
    }

    /** ffmpeg's exit code, given to the callback when it ends. */
    private static final class Exit implements org.ffmpeg.android.b_2.a_2 {
        final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
        final StringBuffer output = new StringBuffer();

        @Override
        public void a(String line) {
            output.append(line).append('\n');
        }

        @Override
        public void a(int exitCode) {
            codes.add(exitCode);
        }

        int await() throws InterruptedException {
            Integer code = codes.poll(20, TimeUnit.SECONDS);
            if (code == null || code != 0) {
                System.out.println(output);
            }
            return code == null ? -1 : code;
        }
    }

    private static double seconds(File media) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", media.getAbsolutePath()).redirectErrorStream(true).start();
        String out = new String(readAll(probe), StandardCharsets.UTF_8).trim();
        probe.waitFor(10, TimeUnit.SECONDS);
        return Double.parseDouble(out);
    }

    private static byte[] readAll(Process process) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = process.getInputStream().read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void theLiveWorkerRecordsMergesAndPushesWithFfmpeg() throws Exception {
        new LiveBox().startAsVScreenWithProvider();
        VLiveWorkerService worker = MGApp.getInstance().vLiveWorkerService;
        // The camera: one second of ffmpeg's test picture in H.264.
        File camera = temp.newFile("camera.mp4");
        Process make = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=64x48:rate=5", "-c:v", "libx264", "-pix_fmt", "yuv420p", camera.getAbsolutePath()).inheritIO().start();
        assertTrue(make.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, make.exitValue());

        Object[] recordArgs = new Object[2];
        File[] parts = {new File(temp.getRoot(), "0"), new File(temp.getRoot(), "1")};
        for (File part : parts) {
            Exit recorded = new Exit();
            worker.cpAvStream(recordArgs, camera.getAbsolutePath(), part.getAbsolutePath(), recorded);
            assertEquals(0, recorded.await());
        }

        File list = temp.newFile("filelist.txt");
        Files.write(list.toPath(), Arrays.asList("file " + parts[0].getAbsolutePath(), "file " + parts[1].getAbsolutePath()));
        File merged = new File(temp.getRoot(), "merged");
        Exit joined = new Exit();
        worker.executeCommand(new Object[2], list.getAbsolutePath(), merged.getAbsolutePath(), joined);
        assertEquals(0, joined.await());
        // both seconds are in it
        double length = seconds(merged);
        assertTrue(String.valueOf(length), length > 1.5);

        File pushed = new File(temp.getRoot(), "pushed.flv");
        Exit push = new Exit();
        worker.pushAvStream(new Object[2], merged.getAbsolutePath(), pushed.getAbsolutePath(), push);
        assertEquals(0, push.await());
        length = seconds(pushed);
        assertTrue(String.valueOf(length), length > 1.5);
    }
}
