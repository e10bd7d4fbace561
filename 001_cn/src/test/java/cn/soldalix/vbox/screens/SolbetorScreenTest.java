/*
 * Drives the solbetor screen's buttons against a peer socket on loopback port 9000. The first
 * button is expected to connect to the peer. The fifth button then sends JSON that names VBOXAP,
 * and the sixth opens one GATT connection to a fixed Bluetooth address. The peer runs on a
 * background thread through CompletableFuture: it sends "hello", then reads until VBOXAP appears.
 * This lets the clicks on the test thread and the socket exchange overlap.
 */
package cn.soldalix.vbox.screens;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import cn.soldalix.vbox.R;
import cn.solbetor.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.soldalix.vbox.host.BoxRunner;

/** The solbetor test screen (cn.solbetor.MainActivity), opened by its explicit intent. */
@RunWith(BoxRunner.class)
public class SolbetorScreenTest {

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
    }

    @Test
    public void itsButtonsTalkToTheCommandPortAndTheBleSwitch() throws Exception {
        Intent open = new Intent().setClassName("cn.soldalix.vbox", "cn.solbetor.MainActivity");
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The first button's label is compared with the exact resource text.
        assertEquals("授权", ((TextView) screen.findViewById(R.id.btn)).getText().toString());
        // Before the first button has connected, the fifth sends nothing and the screen stays up.
        screen.findViewById(R.id.btn5).performClick();

        // The screen's peer on this machine: port 9000 on loopback, as the screen names it.
        try (ServerSocket peer = new ServerSocket(9000, 1, InetAddress.getLoopbackAddress())) {
            // A 5 s accept timeout stops the background task from hanging if the first button
            // never connects. The resulting exception comes back as the result string.
            peer.setSoTimeout(5000);
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = peer.accept()) {
                    // The peer writes its greeting before it reads anything.
                    socket.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
                    socket.setSoTimeout(3000);
                    InputStream in = socket.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    // The loop ends in one of two ways: the collected text contains VBOXAP, or
                    // read returns -1 when the stream closes. A 3 s read timeout throws instead,
                    // and the catch returns the exception's text.
                    while (!bytes.toString("UTF-8").contains("VBOXAP") && (n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                    return bytes.toString("UTF-8");
                } catch (Exception e) {
                    // Returning the exception text instead of rethrowing puts the cause into the
                    // assertion message below.
                    return e.toString();
                }
            });
            screen.findViewById(R.id.btn).performClick();
            // The half-second real sleep gives the first button's connection time to be accepted
            // before the fifth button writes.
            Thread.sleep(500);
            screen.findViewById(R.id.btn5).performClick();
            // The whole exchange is bounded to 5 s. The JSON must contain "name": "VBOXAP" with
            // exactly that spacing.
            String json = received.get(5, TimeUnit.SECONDS);
            assertTrue(json, json.contains("\"name\": \"VBOXAP\""));
        }

        screen.findViewById(R.id.btn6).performClick();
        // Exactly one GATT on that address shows that the sixth button opened one connection.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("BB:00:00:08:0B:0E"))
                .getBluetoothGatts().size());
    }
}
