/*
 * Talks to a mosquitto broker through short-lived paho clients with in-memory persistence. publish
 * opens a client with a unique id, sends at QoS 1 and always disconnects and closes it. watch
 * leaves its subscribed client open for the caller to close. freePort and start let a test run a
 * broker of its own on another port, so it can kill and restart that broker without touching the
 * shared one at uri().
 */
package cn.soldalix.vbox.push;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Test helper: the mosquitto broker on loopback (port mqtt.port, 1883 by default) as the server
 * side sees it. It publishes what the server would and watches a topic as another client.
 */
public final class Broker {

    private Broker() {
    }

    static String uri() {
        // Integer.getInteger reads the system property mqtt.port and falls back to 1883 when it is
        // unset or not a number.
        return "tcp://127.0.0.1:" + Integer.getInteger("mqtt.port", 1883);
    }

    private static MqttClient connect(String uri, String clientId) throws MqttException {
        MqttClient client = new MqttClient(uri, clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // A 3 s connect timeout and a 3000 ms wait on each blocking call limit how long a test
        // hangs when no broker listens; in that case connect throws an MqttException.
        options.setConnectionTimeout(3);
        client.setTimeToWait(3000L);
        client.connect(options);
        return client;
    }

    /** Publishes one message at QoS 1 and waits for the broker's acknowledgement. */
    public static void publish(String topic, String payload) throws MqttException {
        publish(uri(), topic, payload);
    }

    /** Publishes one message at QoS 1 to the broker at the given URI. */
    static void publish(String uri, String topic, String payload) throws MqttException {
        // The nanoTime suffix keeps client ids distinct, because an MQTT broker drops an existing
        // connection when a new one arrives with the same id.
        MqttClient client = connect(uri, "server-" + System.nanoTime());
        try {
            // At QoS 1 the call blocks until the broker acknowledges, so the message is at the
            // broker when publish returns. It is not retained, so only clients already subscribed
            // receive it.
            client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        } finally {
            // Runs in finally, so the client is closed even when the publish throws.
            client.disconnect();
            client.close();
        }
    }

    /**
     * Starts a broker of its own (Debian's mosquitto) on a free loopback port, for a test that
     * stops and restarts it; returns once it accepts connections.
     */
    static Process start(int port) throws IOException, InterruptedException {
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        // The listener binds only to loopback on the given port and allows anonymous clients,
        // which matches the clients here, since they connect without credentials.
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes(StandardCharsets.UTF_8));
        Process process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        // Polls with a TCP connect every 50 ms for at most 5 s; the first connect that succeeds
        // means the listener is up. On a timeout the process is destroyed before throwing.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        process.destroy();
        throw new IOException("mosquitto did not start on port " + port);
    }

    static int freePort() throws IOException {
        // Binds port 0 on loopback to get a free port from the system, then closes the socket on
        // return so mosquitto can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Subscribes to a topic as another client; the payloads that arrive are added to the given
     * list. The caller closes the client.
     */
    static MqttClient watch(String topic, final List<String> payloads) throws MqttException {
        MqttClient client = connect(uri(), "watch-" + System.nanoTime());
        // The callback runs on paho's thread while the test polls the list, which is why callers
        // pass a CopyOnWriteArrayList.
        client.subscribe(topic, 1, (t, message) -> payloads.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        return client;
    }
}
