/*
 * Joins a loopback socket client to a DeviceController the way the command server does, and resets
 * and ends the process-wide device singletons between tests. Tests first call freshDevices or
 * freshController, then build a CommandLink on the controller and exchange messages with send,
 * reply or command. At the end they close the link and call endController. App time moves only
 * through pass, which idles the Robolectric main looper and sleeps the real thread in 20 ms steps,
 * so waitFor and reply both move the app's clock while they wait.
 */
package cn.soldalix.vbox.device;

import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.solbetor.bluetooth.DeviceController;
import cn.solbetor.service.SocketServerThread;
import com.dallarex.axablesdk.operation.AXABleConnectionImp;
import com.ftdi.j2xx.d2xx.a_2;

import static org.robolectric.Shadows.shadowOf;

/**
 * A command client joined to DeviceController over loopback as the command server joins each
 * client it accepts (SocketServerThread: the accepted socket becomes the controller's reply socket
 * and a ClientHandler forwards what it reads), on a free port instead of 1234.
 */
final class CommandLink implements AutoCloseable {
    /**
     * The test's end of the loopback pair; the accepted end belongs to the controller.
     */
    private final Socket client;

    CommandLink(DeviceController controller) throws IOException {
        // Port 0 picks a free port, and a backlog of 1 fits the single client. The server socket
        // is closed once that one connection is accepted, so no other client can join.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            // accept returns at once, because the client connect above has already completed into
            // the backlog.
            Socket accepted = server.accept();
            // The accepted socket is set before the handler thread starts, so a reply to the first
            // message already has a socket to go to.
            controller.setSocket(accepted);
            new Thread(new SocketServerThread(controller).new ClientHandler(accepted)).start();
        }
    }

    /**
     * The devices of a freshly started process: no command processor yet, the air-conditioner USB
     * controller attached or not and nothing opened yet, no BLE switch connection made.
     */
    static void freshDevices(boolean acAttached) {
        // The earlier instance is read by reflection so its threads are quit before anything is
        // reset; otherwise threads from earlier tests would keep running.
        DeviceController earlier = ReflectionHelpers.getStaticField(DeviceController.class, "sInstance");
        if (earlier != null) {
            endController(earlier);
        }
        // Clearing these static instance fields drops state that an earlier test left in these
        // singletons.
        ReflectionHelpers.setStaticField(a_2.class, "instance", null);
        ReflectionHelpers.setStaticField(AXABleConnectionImp.class, "instance", null);
        a_2.setDevicePresent(acAttached);
    }

    /** The controller of a freshly started process (see freshDevices). */
    static DeviceController freshController(boolean acAttached) {
        freshDevices(acAttached);
        // Must come after freshDevices, so the controller is obtained only once the device
        // singletons are cleared.
        return DeviceController.getInstance();
    }

    /** Ends the controller as the end of its process would (VBoxActivity.onDestroy's release). */
    static void endController(DeviceController controller) {
        // release runs first, and then both HandlerThreads are quit; they are read by reflection
        // because the controller does not expose them.
        DeviceController.release();
        ((HandlerThread) ReflectionHelpers.getField(controller, "ioThread")).quit();
        ((HandlerThread) ReflectionHelpers.getField(controller, "controllerThread")).quit();
    }

    /**
     * Lets the given time pass for the app as it does on the box: the clock (which delayed
     * messages of the app's threads wait for) and the main looper move on together.
     */
    static void pass(long millis) throws InterruptedException {
        // Time moves in 20 ms steps, so a millis that is not a multiple of 20 is rounded up:
        // pass(30) runs two steps and passes 40 ms.
        for (long passed = 0; passed < millis; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Lets time pass until the condition holds (false when it does not within the time). */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before each step, so one that already holds returns without
        // passing any time. The loop gives up only once waited exceeds millis, so waitFor(c, 20)
        // can pass 40 ms before it returns false.
        for (long waited = 0; !condition.getAsBoolean(); waited += 20) {
            if (waited > millis) {
                return false;
            }
            pass(20);
        }
        return true;
    }

    /** Sends one message. */
    void send(String message) throws IOException {
        client.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
        client.getOutputStream().flush();
    }

    /** The next reply, or null when none comes within the time (which passes for the app). */
    String reply(int millis) throws IOException, InterruptedException {
        // A 20 ms read timeout turns each read into a short poll, so app time can be passed
        // between polls.
        client.setSoTimeout(20);
        byte[] buffer = new byte[1024];
        InputStream in = client.getInputStream();
        // waited grows by 40 per loop, counting the 20 ms timeout plus the 20 ms passed;
        // reply(3000) therefore polls at most 76 times.
        for (int waited = 0; waited <= millis; waited += 40) {
            try {
                int n = in.read(buffer);
                // One read returns whatever has arrived, so a reply split across segments or two
                // replies arriving together are not separated. A negative n means the controller
                // closed the stream, and gives null.
                return n < 0 ? null : new String(buffer, 0, n, StandardCharsets.UTF_8);
            } catch (SocketTimeoutException e) {
                pass(20);
            }
        }
        return null;
    }

    /** Sends one message and gives the reply (null when none comes within 3 s). */
    String command(String message) throws IOException, InterruptedException {
        send(message);
        return reply(3000);
    }

    @Override
    public void close() throws IOException {
        // Only the test's end is closed here; the controller is ended separately with
        // endController.
        client.close();
    }
}
