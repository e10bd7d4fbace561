/*
 * Sets up and drives one box per test. The constructor starts VBoxServer on a free port with the
 * all-day schedule, opens the other box's UDP socket and its listener thread, picks a port for the
 * box's UDP server, and points the app at all of them through system properties and AndroidHost;
 * all of this must happen before launch builds the activity. until, advance and run are the only
 * ways the box's time moves: each pass delivers started services, fires due alarms and idles the
 * main looper, while real threads run during the short sleeps. heard collects every datagram the
 * other box receives, and rows, attendanceRows and checkIn reach the app's content provider
 * directly. stop must run after each test to end the services, the LAN client, the socket and the
 * server.
 */
package cn.soldalix.vbox.attendance;

import android.app.Service;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import cn.normerex.share.library.NetTool;
import cn.normerex.share.library.NettyUdpClientManager;
import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.main.VBoxActivity;
import io.netty.channel.EventLoopGroup;
import standin.server.VBoxServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The box of these tests (a new process, BoxRunner): the VBox server stand-in on a free loopback port, the
 * box's UDP server on a free loopback port, and a second box of the same school on loopback (a
 * plain socket) that the box's questions go to. The stand-in's box is a class box inside the
 * school (orientation 1) unless a test says otherwise, and its attendance section and time slot
 * are open all day, so that what the bands do does not hang on the hour the tests run.
 */
public final class SchoolBox {
    final VBoxServer server;
    final AndroidHost host = new AndroidHost();
    /** The other box: the box's questions arrive here, and it sends its own from here. */
    final DatagramSocket otherBox;
    final int udpPort;
    /**
     * Written by the listener thread and read by the test thread, always under its own lock.
     */
    private final List<String> heard = new ArrayList<>();
    /** How the other box answers a datagram it gets (null: no answer). */
    volatile Function<String, String> answerer;
    VBoxActivity activity;

    SchoolBox(String orientation) throws Exception {
        // Port 0 gives a free port.
        server = VBoxServer.start(0);
        server.clearCommands();
        // The schedule is changed before launch, so the box receives the all-day data when it is
        // authorized.
        openAllDay(server.data(), orientation);

        otherBox = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // With a 200 ms receive timeout the listener wakes regularly to check whether the socket
        // was closed.
        otherBox.setSoTimeout(200);
        Thread listener = new Thread(this::listen, "other-box");
        listener.setDaemon(true);
        listener.start();
        // The probe binds a free loopback port and releases it at once, so the box's UDP server
        // can bind the same port later.
        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            udpPort = probe.getLocalPort();
        }
        // Set before launch, so the app's UDP server binds udpPort and its questions go to the
        // other box's socket.
        System.setProperty(NetTool.PROP_TARGET_ADDRESS, "127.0.0.1");
        System.setProperty(NetTool.PROP_SERVER_PORT, String.valueOf(udpPort));
        System.setProperty(NetTool.PROP_TARGET_PORT, String.valueOf(otherBox.getLocalPort()));

        AndroidHost.pointAt(server.getBaseUrl());
    }

    /**
     * Makes the stand-in's box a class box with this orientation (1: inside the school, 2: on the
     * way out), with a time slot (index 4) and an attendance section (3) open all day.
     */
    @SuppressWarnings("unchecked")
    public static void openAllDay(Map<String, Object> data, String orientation) {
        ((Map<String, Object>) data.get("vbox")).put("orientation", orientation);
        // Inserted at index 0, so this slot comes first in the times list.
        Map<String, Object> allDay = new LinkedHashMap<>();
        allDay.put("sectionIndex", 4);
        allDay.put("start", "00:00");
        allDay.put("end", "23:59");
        ((List<Object>) data.get("times")).add(0, allDay);
        // Section 3 is added at the front of the first notify's inOrOutAttendances; the casts
        // expect the server data to already hold these lists and maps.
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("section", 3);
        section.put("attendanceName", "all day");
        section.put("attendanceType", "1");
        section.put("startTime", "00:00");
        section.put("endTime", "24:00");
        Map<String, Object> notify = (Map<String, Object>) ((List<Object>) data.get("attendanceNotifys")).get(0);
        ((List<Object>) notify.get("inOrOutAttendances")).add(0, section);
    }

    /** Launches the box's screen, which authorizes the box, and waits for its attendance services. */
    SchoolBox launch() throws InterruptedException {
        // setup runs the activity through create, start and resume.
        activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();
        // Also waits for the UDP port to be bound, since a datagram sent before that would be
        // lost.
        until("the attendance check", () -> running("VBoxAttandanceDataCheckService")
                && running("VBoxAttandanceInOutUploadService") && listening());
        return this;
    }

    /** Whether the box's UDP server has bound its port (the kernel's table of UDP sockets). */
    private boolean listening() {
        // The local address column of these tables ends in the port as four uppercase hex digits;
        // for example, port 40000 is ":9C40". The header line never matches.
        String port = String.format(":%04X", udpPort);
        for (String table : new String[] {"/proc/net/udp", "/proc/net/udp6"}) {
            try {
                // A missing table is skipped; if neither can be read, listening stays false and
                // launch times out.
                for (String line : Files.readAllLines(Paths.get(table))) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length > 1 && fields[1].endsWith(port)) {
                        return true;
                    }
                }
            } catch (IOException e) {
                // no such table here
            }
        }
        return false;
    }

    boolean running(String simpleName) {
        for (Service service : host.runningServices()) {
            if (service.getClass().getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the box (its looper, service starts and alarms), the clock a second ahead each pass,
     * until the condition holds, for at most 15 s.
     */
    void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is 15 s of real time, not box time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            host.deliverStartedServices();
            host.fireDueAlarms();
            // Checked after delivering services and alarms but before the clock moves, so a
            // condition that already holds returns on the first pass. On timeout, fail throws an
            // AssertionError.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            // One clock second per pass against about 50 ms of sleep, so the box's clock runs
            // roughly twenty times faster than real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }

    /** Moves the box's clock on a second at a time (a twentieth of that in real time). */
    void advance(Duration clock) throws InterruptedException {
        advance(clock, Duration.ofSeconds(1));
    }

    /** Moves the box's clock on, a step at a time, 50 ms of real time each. */
    void advance(Duration clock, Duration step) throws InterruptedException {
        // One pass per step, rounded up: 3 minutes in 5 s steps gives 36 passes. The last
        // deliverStartedServices picks up starts that the final step queued.
        for (long ms = 0; ms < clock.toMillis(); ms += step.toMillis()) {
            host.deliverStartedServices();
            host.fireDueAlarms();
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(50);
        }
        host.deliverStartedServices();
    }

    /** Runs the box for this much clock time, in real time. */
    void run(Duration duration) throws InterruptedException {
        // Clock and real time move together here, 100 ms each per pass.
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            host.deliverStartedServices();
            host.fireDueAlarms();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Sends a datagram from the other box to the box's UDP server. */
    void sendFromOtherBox(String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        otherBox.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), udpPort));
    }

    /** The datagrams the other box got so far (questions, announcements, replies), with this topic. */
    List<Map<String, Object>> heard(String topic) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (heard) {
            for (String json : heard) {
                // Every call re-parses everything heard so far, with JSON numbers coming back as
                // Doubles.
                Map<String, Object> m = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
                if (topic.equals(m.get("topic"))) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    /** The record a datagram's content holds (a CardPunchRecord or CardMessage as JSON). */
    static Map<String, Object> content(Map<String, Object> datagram) {
        // A datagram's content is itself a JSON string, which is parsed a second time here.
        return new Gson().fromJson((String) datagram.get("content"), new TypeToken<Map<String, Object>>() { }.getType());
    }

    /** The other box listens on its socket, keeps what it gets and answers what answerer answers. */
    private void listen() {
        // A datagram longer than 8192 bytes is cut off. The buffer is reused, which is possible
        // because each datagram is decoded before the next receive.
        byte[] buf = new byte[8192];
        while (!otherBox.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                otherBox.receive(p);
            } catch (SocketTimeoutException e) {
                // A timeout only loops back to the isClosed check.
                continue;
            } catch (IOException e) {
                // Any other error, such as the socket closed by stop, ends the thread.
                return;
            }
            String json = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            synchronized (heard) {
                heard.add(json);
            }
            // Read once, so a concurrent change cannot make the null check and the call see
            // different answerers.
            Function<String, String> a = answerer;
            String reply = a == null ? null : a.apply(json);
            if (reply != null) {
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                try {
                    // The reply goes back to the address the datagram came from.
                    otherBox.send(new DatagramPacket(bytes, bytes.length, p.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    public static List<Map<String, String>> rows(Uri uri) {
        List<Map<String, String>> rows = new ArrayList<>();
        // Sorted by _id, so rows come in insertion order; a null cursor gives an empty list, and
        // every column is read as a string.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, "_id ASC")) {
            while (c != null && c.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    static List<Map<String, String>> attendanceRows() {
        return rows(BoxContract.AttendanceRecord.CONTENT_URI);
    }

    /** A check-in of the band at 08:00 in section 3, not yet uploaded, as the box records it. */
    static void checkIn(String band, String schoolId, String date, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("cId", band);
        values.put("type", "3");
        values.put("date", date);
        values.put("time", "080000");
        values.put("section", "3");
        values.put("in_state", "1");
        values.put("out_state", "0");
        values.put("upl", "0");
        values.put("schoolId", schoolId);
        // The timestamp is stored as a number, while rows reads it back as a string.
        values.put("timestamp", timestamp);
        RuntimeEnvironment.getApplication().getContentResolver().insert(BoxContract.AttendanceRecord.CONTENT_URI, values);
    }

    /** Ends the box's services, as the process's end does, and the stand-ins. */
    void stop() {
        for (Service service : host.runningServices()) {
            try {
                // Called directly on each running service, with any RuntimeException ignored so
                // one failure does not stop the others.
                service.onDestroy();
            } catch (RuntimeException e) {
                // a service that was half torn down already
            }
        }
        // The LAN client's pending waits end with the process too (a late answer would write to
        // this test's records after the next test began).
        NettyUdpClientManager udp = ReflectionHelpers.getStaticField(NettyUdpClientManager.class, "instance");
        if (udp != null) {
            // The event loop is shut down with no quiet period and no timeout, and the call waits
            // until it has ended. The static instance is then cleared, so the next test creates a
            // new client.
            EventLoopGroup loop = ReflectionHelpers.getField(udp, "mEventLoopGroup");
            loop.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS).syncUninterruptibly();
            ReflectionHelpers.setStaticField(NettyUdpClientManager.class, "instance", null);
        }
        // Closing the socket ends the listener thread through its IOException branch.
        otherBox.close();
        server.stop();
        System.clearProperty(NetTool.PROP_SERVER_PORT);
        System.clearProperty(NetTool.PROP_TARGET_PORT);
    }
}
