package cn.soldalix.vbox.live;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.sydavik.debug.LiveLogger;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.VLiveWorkerService;
import cn.soldalix.vbox.host.ModelRunner;
import cn.soldalix.vbox.host.MainLooper;

import static org.junit.Assert.assertEquals;

/**
 * The live worker of a V-screen box (VLiveWorkerService): its live server takes one client at a
 * time on TCP port 20006, and frees the port when the worker is destroyed.
 */
@RunWith(ModelRunner.class)
@ModelRunner.Model("LIANGZUAN.VSCREEN")
public class LiveServerTest {

    @Test
    public void theLiveServerTakesOneClientAtATimeOnPort20006AndFreesItWhenDestroyed() throws Exception {
        new LiveBox().installProvider();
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

        // the worker is destroyed before the server has sent anything through its send thread;
        // the port is free once the accept that the close ends has returned
        VLiveWorkerService worker = MGApp.getInstance().vLiveWorkerService;
        worker.onDestroy();
        ReflectionHelpers.<Thread>getField(worker.getProcessHelper(), "serverThread").join(60000);
        new ServerSocket(20006).close();
    }
}
