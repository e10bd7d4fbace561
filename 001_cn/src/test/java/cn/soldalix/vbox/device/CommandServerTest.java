/*
 * Checks that a JSON command written to loopback port 1234 is read by the command server, passed
 * to the controller's handler as message 1, answered on the connection that sent it, and turned
 * into one written frame. The service instance is started twice, as a double button press would
 * start it. The controller's handler is then held busy until a second client has been accepted, so
 * the reply has to go back to the first client. The teardown destroys the service, waits for its
 * server thread and rebinds the port.
 */
package cn.soldalix.vbox.device;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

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
    /**
     * Set by the test and released by CommandLink.endController in end().
     */
    private DeviceController controller;
    private Service server;

    @After
    public void end() throws Exception {
        // The service is destroyed: its server stops and port 1234 is free again, once the
        // accept that the close ends has returned.
        server.onDestroy();
        // Binding the port while this thread is still inside accept could fail, so the teardown
        // waits up to a minute for it.
        ReflectionHelpers.<Thread>getField(server, "serverThread").join(60000);
        // This throws if 1234 is still bound, which makes it the check that the server let the
        // port go.
        new ServerSocket(1234).close();
        CommandLink.endController(controller);
    }

    @Test
    public void aCommandToPort1234ReachesItsDeviceAndIsAnswered() throws Exception {
        controller = CommandLink.freshController(true);
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        // The host hands back the Service instance, and the start intents below are delivered to
        // it by hand.
        server = host.service(new ComponentName(app, VBoxService.class));
        // btn1, pressed twice.
        for (int press = 1; press <= 2; press++) {
            app.startService(new Intent(app, VBoxService.class));
            Intent start;
            // Robolectric records start requests instead of running them. Draining them and
            // passing each VBoxService one to onStartCommand, with the press number as startId,
            // makes two starts of the same instance.
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (VBoxService.class.getName().equals(start.getComponent().getClassName())) {
                    server.onStartCommand(start, 0, press);
                }
            }
        }

        // A second connection (as BLEServices makes to 127.0.0.1:1234) accepted after the command
        // was read and before the controller handles it.
        Handler handler = ReflectionHelpers.getField(controller, "controllerHandler");
        AtomicInteger otherPort = new AtomicInteger(-1);
        // Posted before the command is sent, this keeps the handler thread busy so the command
        // stays queued. It polls every 10 ms, for up to 30 s, until controller.socket's remote
        // port is the second client's local port, meaning the server has moved on to the other
        // connection.
        handler.post(() -> {
            for (int waited = 0; waited < 30000; waited += 10) {
                Socket current = controller.socket;
                if (current != null && current.getPort() == otherPort.get()) {
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        try (Socket client = connect()) {
            client.getOutputStream().write(
                    "{\"obj\":[{\"type\":8,\"info\":{\"ac_num\":3,\"btn_switch\":0}}]}".getBytes(StandardCharsets.UTF_8));
            // Message 1 waiting in the queue shows the command was read and handed over, and only
            // then is the second client opened.
            assertTrue(CommandLink.waitFor(() -> handler.hasMessages(1), 30000));
            Socket other = connect();
            otherPort.set(other.getLocalPort());
            // A 20 ms read timeout lets the loop call CommandLink.pass between tries. The wait
            // counts 40 per try and gives up at 3000.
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
            // If no reply came, n stays -1 and Math.max turns that into an empty string, so the
            // comparison fails plainly.
            assertEquals("{\"type\":8,\"code\":1}", new String(reply, 0, Math.max(n, 0), StandardCharsets.UTF_8));
            other.close();
        }
        a_2 ac = a_2.b(app);
        // The frame may be written after the reply is read, so this waits up to 1 s for it.
        assertTrue(CommandLink.waitFor(() -> !ac.getWrittenFrames().isEmpty(), 1000));
        assertEquals(Collections.singletonList("00 03 AB"), ac.getWrittenFrames());
    }

    /**
     * Retries a refused connect every 20 ms, 51 attempts in all, because the server may not be
     * listening yet. The last failure is rethrown.
     */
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
