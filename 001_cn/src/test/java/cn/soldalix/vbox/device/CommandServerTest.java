package cn.soldalix.vbox.device;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.BoxRunner;
import cn.solbetor.bluetooth.DeviceController;
import cn.solbetor.service.VBoxService;
import com.ftdi.j2xx.d2xx.a_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The command server as the debug tab's btn1 starts it: a command to port 1234 on loopback is
 * answered on its own connection.
 */
@RunWith(BoxRunner.class)
public class CommandServerTest {
    private DeviceController controller;
    private Service server;

    @After
    public void end() throws Exception {
        // As the process end would: the server stops (its accept loop ends at the next
        // connection) and port 1234 is free again.
        server.onDestroy();
        new Socket(InetAddress.getLoopbackAddress(), 1234).close();
        CommandLink.endController(controller);
    }

    @Test
    public void aCommandToPort1234ReachesItsDeviceAndIsAnswered() throws Exception {
        controller = CommandLink.freshController(true);
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        server = host.service(new ComponentName(app, VBoxService.class));
        // btn1, pressed twice.
        for (int press = 1; press <= 2; press++) {
            app.startService(new Intent(app, VBoxService.class));
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (VBoxService.class.getName().equals(start.getComponent().getClassName())) {
                    server.onStartCommand(start, 0, press);
                }
            }
        }

        // A second connection after the client's (as BLEServices makes to 127.0.0.1:1234).
        try (Socket client = connect(); Socket other = connect()) {
            client.getOutputStream().write(
                    "{\"obj\":[{\"type\":8,\"info\":{\"ac_num\":3,\"btn_switch\":0}}]}".getBytes(StandardCharsets.UTF_8));
            client.setSoTimeout(20);
            InputStream in = client.getInputStream();
            byte[] reply = new byte[256];
            int n = -1;
            for (int waited = 0; n < 0 && waited < 3000; waited += 40) {
                try {
                    n = in.read(reply);
                } catch (java.net.SocketTimeoutException e) {
                    CommandLink.pass(20);
                }
            }
            assertEquals("{\"type\":8,\"code\":1}", new String(reply, 0, Math.max(n, 0), StandardCharsets.UTF_8));
        }
        a_2 ac = a_2.b(app);
        assertTrue(CommandLink.waitFor(() -> !ac.getWrittenFrames().isEmpty(), 1000));
        assertEquals(Collections.singletonList("00 03 AB"), ac.getWrittenFrames());
    }

    private static Socket connect() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), 1234);
            } catch (ConnectException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }
}
