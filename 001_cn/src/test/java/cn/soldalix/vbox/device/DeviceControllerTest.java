/*
 * Reaches the command processor through a loopback CommandLink. Each test sends JSON messages
 * carrying an obj array of typed commands, then checks the reply and what reached the simulated
 * Wi-Fi, Bluetooth, serial port, relay or USB controller. Before each test the device singletons
 * are reset with the USB controller attached, and a new link is joined. After each test the link
 * is closed and the controller ended, so no thread or socket carries over. Replies hold the
 * command type and a code: 1 when carried out, 0 when not, and 5 from the Bluetooth command.
 */
package cn.soldalix.vbox.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import android_serialport_api.SerialPort;
import cn.soldalix.groups.utils.BluetoothUtils;
import cn.soldalix.groups.utils.SerialPortHelper;
import cn.soldalix.vbox.host.BoxRunner;
import cn.solbetor.ble.BleUuids;
import cn.solbetor.bluetooth.DeviceController;
import com.ftdi.j2xx.d2xx.a_2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The command processor as a command client reaches it: a JSON message in on the socket, the
 * device write, and the ResultInfo back on the socket.
 */
@RunWith(BoxRunner.class)
public class DeviceControllerTest {
    /**
     * Sent as the mac of type 5 commands, and expected as the id in the serial batch and in the
     * light controller's answer.
     */
    private static final String LIGHT = "0010010d0r7IZ0R01";
    /**
     * The newline-terminated record expected on the serial port for a type 5 command with
     * btn_switch 1 and lightness 7.
     */
    private static final String LIGHT_BATCH =
            "{\"batch\":[{\"id\":\"0010010d0r7IZ0R01\",\"c2\":\"64\",\"c1\":\"07\",\"c0\":\"01\",\"o\":\"00\"}]}\n";

    private DeviceController controller;
    private CommandLink link;

    @Before
    public void connect() throws Exception {
        controller = CommandLink.freshController(true);
        link = new CommandLink(controller);
    }

    @After
    public void disconnect() throws Exception {
        link.close();
        CommandLink.endController(controller);
    }

    private static SerialPort serialPort() {
        // Written bytes build up across a test, so comparisons see every record sent so far, as
        // the doubled batch in the last test shows.
        return SerialPortHelper.getInstance(RuntimeEnvironment.getApplication()).serialPort;
    }

    private static String serialWritten() {
        return new String(serialPort().getWrittenBytes(), StandardCharsets.UTF_8);
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void type1JoinsTheNamedNetworkFromTheScan() throws Exception {
        // The network has to be in the scan results, because type 1 joins the network it finds
        // there by name.
        shadowOf(wifi()).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("VBOXAP", "00:11:22:33:44:55", "[WPA2-PSK]", -40, 2412)));

        assertEquals("{\"type\":1,\"code\":1}",
                link.command("{\"obj\":[{\"type\":1,\"info\":{\"name\":\"VBOXAP\",\"password\":\"12345678\"}}]}"));

        WifiConfiguration added = wifi().getConfiguredNetworks().get(0);
        // SSID and key are stored in double quotes, as WifiConfiguration expects for text values.
        assertEquals("\"VBOXAP\"", added.SSID);
        assertEquals("\"12345678\"", added.preSharedKey);
    }

    @Test
    public void type2ConnectsToTheWlan() throws Exception {
        assertEquals("{\"type\":2,\"code\":1}", link.command(
                "{\"obj\":[{\"type\":2,\"info\":{\"wlan\":{\"ssid\":\"SchoolNet\",\"password\":\"pw123456\"}}}]}"));

        WifiConfiguration joined = wifi().getConfiguredNetworks().get(0);
        assertEquals("\"SchoolNet\"", joined.SSID);
        assertEquals(joined.networkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
    }

    @Test
    public void type3SwitchesBluetooth() throws Exception {
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter(RuntimeEnvironment.getApplication());
        // Bluetooth starts off so the assertion shows the command turned it on; even with
        // btn_switch 0 the adapter ends up enabled.
        shadowOf(adapter).setEnabled(false);

        assertEquals("{\"type\":3,\"code\":5}", link.command("{\"obj\":[{\"type\":3,\"info\":{\"btn_switch\":0}}]}"));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void type5SendsTheLightBatchOnTheSerialPortAndTakesTheReply() throws Exception {
        assertEquals("{\"type\":5,\"code\":1}", link.command(
                "{\"obj\":[{\"type\":5,\"info\":{\"mac\":\"" + LIGHT + "\",\"btn_switch\":1,\"lightness\":7}}]}"));
        // The record may be written after the reply arrives, so the test waits up to a second for
        // it.
        assertTrue(CommandLink.waitFor(() -> serialWritten().equals(LIGHT_BATCH), 1000));

        // The light controller answers for the light at once: the batch is done and not sent
        // again.
        serialPort().receive(("{\"id\":\"" + LIGHT + "\",\"ec\":\"0\"}\n").getBytes(StandardCharsets.US_ASCII));
        // 1.5 s is longer than the one-second resend the last test shows, so an unanswered batch
        // would have been written again.
        CommandLink.pass(1500);
        assertEquals(LIGHT_BATCH, serialWritten());
    }

    @Test
    public void type6SwitchesTheRelayLinesOnceItIsConnected() throws Exception {
        BluetoothDevice relay = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("BB:A0:56:0E:1D:2C");
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        shadowOf(relay).setGattConnectionInterceptor(g -> {
            // The relay: service ffe0 with the writable ffe1; it connects a moment after the call.
            BluetoothGattService service = new BluetoothGattService(BleUuids.serviceUuid,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(g).addDiscoverableService(service);
            gatt[0] = g;
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(relay.getAddress()));
        });

        // The first command finds the relay not connected yet.
        assertEquals("{\"type\":6,\"code\":0}",
                link.command("{\"obj\":[{\"type\":6,\"info\":{\"line\":1,\"btn_switch\":1}}]}"));
        // Runs the posted connection, so the relay is connected before the next command.
        shadowOf(Looper.getMainLooper()).idle();

        // Line 2: its frame now, the line frame after info.time ms, and then the reply.
        link.send("{\"obj\":[{\"type\":6,\"info\":{\"line\":2,\"btn_switch\":1,\"time\":800}}]}");
        // The 700 ms limit is below the 800 ms time, so the frame checked next is the first frame,
        // written before the delay ends.
        assertTrue(CommandLink.waitFor(() -> gatt[0] != null && shadowOf(gatt[0]).getLatestWrittenBytes() != null, 700));
        assertArrayEquals(BluetoothUtils.hexStringToBytes("c5053132333435363738aa"),
                shadowOf(gatt[0]).getLatestWrittenBytes());
        // The reply comes only after info.time, and by then the second frame has replaced the
        // first as the latest written bytes.
        assertEquals("{\"type\":6,\"code\":1}", link.reply(3000));
        assertArrayEquals(BluetoothUtils.hexStringToBytes("c5073132333435363738aa"),
                shadowOf(gatt[0]).getLatestWrittenBytes());
    }

    @Test
    public void type8SendsTheAirConditionerFrame() throws Exception {
        assertEquals("{\"type\":8,\"code\":1}", link.command(
                "{\"obj\":[{\"type\":8,\"info\":{\"ac_num\":3,\"btn_switch\":1,\"ac_temperature\":23}}]}"));

        a_2 ac = a_2.b(RuntimeEnvironment.getApplication());
        assertTrue(CommandLink.waitFor(() -> !ac.getWrittenFrames().isEmpty(), 1000));
        // Exactly one frame is written for this command.
        assertEquals(Collections.singletonList("00 03 7a"), ac.getWrittenFrames());
    }

    @Test
    public void anUnknownTypeIsAnsweredWithFailure() throws Exception {
        assertEquals("{\"type\":9,\"code\":0}", link.command("{\"obj\":[{\"type\":9,\"info\":{\"btn_switch\":1}}]}"));
    }

    @Test
    public void aMalformedMessageGetsNoReplyAndTheNextCommandIsCarriedOut() throws Exception {
        link.send("{VBOX}");
        // A message that is not JSON gets no reply within half a second, and the next command
        // shows the reader is still working.
        assertNull(link.reply(500));

        // An obj entry with no info still gets an answer.
        assertEquals("{\"type\":9,\"code\":0}", link.command("{\"obj\":[{\"type\":9}]}"));
    }

    @Test
    public void devicesThatAreNotConnectedGetNothingOrAreAskedAgain() throws Exception {
        // The controller from setUp is ended and replaced with one whose USB controller is absent;
        // the link is rebuilt so it joins the new controller.
        CommandLink.endController(controller);
        controller = CommandLink.freshController(false);
        link.close();
        link = new CommandLink(controller);

        // No air-conditioner controller on USB: no frame.
        assertEquals("{\"type\":8,\"code\":1}",
                link.command("{\"obj\":[{\"type\":8,\"info\":{\"ac_num\":3,\"btn_switch\":0}}]}"));
        // 300 ms gives time for a frame to appear if one were going to be written.
        CommandLink.pass(300);
        assertTrue(a_2.b(RuntimeEnvironment.getApplication()).getWrittenFrames().isEmpty());

        // A light controller that does not answer gets the batch again after a second.
        assertEquals("{\"type\":5,\"code\":1}", link.command(
                "{\"obj\":[{\"type\":5,\"info\":{\"mac\":\"" + LIGHT + "\",\"btn_switch\":1,\"lightness\":7}}]}"));
        // Two copies are expected, the first write and the resend after no answer; 2.5 s leaves
        // room for the second.
        assertTrue(CommandLink.waitFor(() -> serialWritten().equals(LIGHT_BATCH + LIGHT_BATCH), 2500));
    }
}
