/*
 * Checks that the live worker's TCP server on loopback port 20006 reads a client's line. When a
 * second client connects, the server sends a JSON notice to the first one. The provider is
 * installed first so the worker is running before any socket opens.
 */
package cn.soldalix.vbox.live;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.sydavik.debug.LiveLogger;
import cn.soldalix.vbox.host.ModelRunner;
import cn.soldalix.vbox.host.MainLooper;

import static org.junit.Assert.assertEquals;

/**
 * The live worker of a V-screen box (VLiveWorkerService): its live server takes one client at a
 * time on TCP port 20006.
 */
@RunWith(ModelRunner.class)
@ModelRunner.Model("LIANGZUAN.VSCREEN")
public class LiveServerTest {

    @Test
    public void theLiveServerTakesOneClientAtATimeOnPort20006() throws Exception {
        new LiveBox().installProvider();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (Socket first = new Socket(loopback, 20006)) {
            // A 5 s read timeout makes readLine fail instead of hanging if no notice arrives.
            first.setSoTimeout(5000);
            OutputStream out = first.getOutputStream();
            out.write("live client says hello\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The first client's line must be read before the second client connects, so the
            // notice goes to a client the server is already serving.
            MainLooper.until("the line at the live server", () -> LiveLogger.logBuffer.toString().contains("live client says hello\n"));

            try (Socket second = new Socket(loopback, 20006)) {
                BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream(), StandardCharsets.UTF_8));
                // The notice arrives on the first socket, not on the second one.
                assertEquals("{\"cmd\":-1,\"code\":1,\"msg\":\"has new client 127.0.0.1 access\"}", in.readLine());
            }
        }
    }
}
