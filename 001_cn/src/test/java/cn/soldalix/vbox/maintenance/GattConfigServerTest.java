/*
 * Drives the box's BLE configuration server from the phone's side: it calls the callback of
 * Robolectric's shadow GATT server as a GATT client would, then reads the responses the shadow
 * recorded. setUp waits for BluetoothServerService to open a server that has service ffa0. It then
 * answers onServiceAdded so the box stops opening new servers, and waits for MGApp's IP-settings
 * client. Only after that do the tests write or read characteristics. The server field is what
 * shadow() and characteristic() work on, so it must be the server the service still holds at the
 * end of setUp.
 */
package cn.soldalix.vbox.maintenance;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.BluetoothServerService;
import cn.soldalix.groups.logic.services.VBoxVersionUpdateServer;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.MainLooper;
import cn.soldalix.vbox.host.ModelRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The BLE configuration server that MGApp starts: GATT service ffa0 answers a read of the IP
 * configuration (ffa1), the version (ffa2), an IP configuration written to 002's service (ffa3) and
 * a reboot (ffa4), as a phone's GATT client asks them.
 */
@RunWith(ModelRunner.class)
@ModelRunner.Model("VX-3288K")
public class GattConfigServerTest {
    /**
     * Service ffa0 in the Bluetooth base UUID; characteristic() builds its characteristics' UUIDs
     * the same way from a four-digit short form.
     */
    private static final UUID SERVICE = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    private Upkeep box;
    private EthernetBox ethernet;
    private BluetoothGattServer server;
    private BluetoothDevice phone;

    @Before
    public void setUp() throws Exception {
        box = new Upkeep();
        ethernet = new EthernetBox();
        box.host.installSettingsApp();
        // the box has Bluetooth LE
        shadowOf(Upkeep.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // The service must already have been asked to start; the wait below hands that start on
        // and gives it up to 10 s of clock to open the GATT server.
        assertTrue(Upkeep.startedServices(BluetoothServerService.class) > 0);
        box.until("the GATT service", Duration.ofSeconds(10), () -> gattServer() != null
                && gattServer().getService(SERVICE) != null);
        // Must come before any request, because it sets the server field that every helper below
        // reads.
        answerServiceAdded();
        phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A write to ffa3 reaches 002's service through this client, so the tests cannot begin
        // before it is bound.
        box.until("the IP-settings client", Duration.ofSeconds(5), () ->
                MGApp.getInstance().ipSettingsHelper != null
                        && MGApp.getInstance().ipSettingsHelper.getIIPSettingsRemoteService() != null);
    }

    /**
     * Answers the addition of the GATT service as Android does (Robolectric's GATT server never
     * calls onServiceAdded), which ends the box's retry that opens a new server every 5 s; a retry
     * already under way opens one more, which is answered in turn.
     */
    private void answerServiceAdded() throws InterruptedException {
        // Stops once the server the service holds is the one already answered. E.g. the first pass
        // answers server A; if a retry under way opens B, the second pass answers B; the third
        // finds nothing new. The bound of five passes keeps a box that keeps opening servers from
        // looping for ever, and assertSame then fails.
        for (int i = 0; i < 5 && server != gattServer(); i++) {
            server = gattServer();
            shadow().getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(SERVICE));
            // Lets the main looper run the box's reaction to the answer, including a retry that
            // may open one more server.
            MainLooper.advance(Duration.ofMillis(100));
        }
        assertSame(server, gattServer());
    }

    /** The GATT server the running BluetoothServerService opened. */
    private BluetoothGattServer gattServer() {
        // Reads the private gattServer field, by reflection, of the service instance the host
        // holds for that component.
        return org.robolectric.util.ReflectionHelpers.getField(box.host.service(new android.content.ComponentName(
                Upkeep.app(), BluetoothServerService.class)), "gattServer");
    }

    private BluetoothGattCharacteristic characteristic(String shortUuid) {
        return server.getService(SERVICE).getCharacteristic(
                UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb"));
    }

    private ShadowBluetoothGattServer shadow() {
        return shadowOf(server);
    }

    private void write(String shortUuid, byte... value) {
        // Request id 7, not a prepared write, response needed, offset 0, so the box is expected to
        // send a response, which the shadow records.
        shadow().getGattServerCallback().onCharacteristicWriteRequest(phone, 7, characteristic(shortUuid),
                false, true, 0, value);
    }

    private List<byte[]> responsesAfter(String what, int count) throws InterruptedException {
        // Counts every response recorded since the last clearResponses, so a caller passes the
        // total it expects, not the number of new ones.
        box.until(what, Duration.ofSeconds(5), () -> shadow().getResponses().size() >= count);
        return shadow().getResponses();
    }

    @Test
    public void anIpConfigurationWrittenGoesTo002AndIsReadBack() throws Exception {
        byte[] frame = {0, (byte) 192, (byte) 168, 1, 20, 24, (byte) 192, (byte) 168, 1, 1,
                (byte) 192, (byte) 168, 1, 1, 8, 8, 8, 8};
        write("ffa3", frame);
        box.until("the configuration on eth0", Duration.ofSeconds(5), () ->
                ethernet.configurations.get("eth0").getStaticIpConfiguration() != null);
        assertEquals("192.168.1.20/24",
                ethernet.configurations.get("eth0").getStaticIpConfiguration().getIpAddress().toString());

        // Drops the write's response, so the read's response is the first one recorded.
        shadow().clearResponses();
        shadow().getGattServerCallback().onCharacteristicReadRequest(phone, 8, 0, characteristic("ffa1"));
        assertArrayEquals(frame, responsesAfter("the read", 1).get(0));
    }

    @Test
    public void aStaticFrameOfTheWrongLengthChangesNothing() throws Exception {
        // a static frame is 18 bytes: this one has a byte too many
        write("ffa3", (byte) 0, (byte) 192, (byte) 168, (byte) 1, (byte) 20, (byte) 24, (byte) 192, (byte) 168,
                (byte) 1, (byte) 1, (byte) 192, (byte) 168, (byte) 1, (byte) 1, (byte) 8, (byte) 8, (byte) 8, (byte) 8, (byte) 0);
        // The real sleep lets the thread that handles the write run; the 3 s of clock after it
        // give anything it queued time to be applied before the check.
        Thread.sleep(300);
        box.advance(Duration.ofSeconds(3));

        // eth0 still has no static configuration, so the 19-byte frame was dropped, not trimmed to
        // 18.
        assertEquals(null, ethernet.configurations.get("eth0").getStaticIpConfiguration());
    }

    @Test
    public void theVersionIsReadAnUpdateCheckAndARebootAreStarted() throws Exception {
        // A write of 0 to ffa2; after two recorded responses the characteristic's value is read as
        // a string.
        write("ffa2", (byte) 0);
        responsesAfter("the version", 2);
        assertEquals("1.0.0,1", characteristic("ffa2").getStringValue(0));

        // A write of 1 to ffa2 asks for an update check; it is answered once four responses in all
        // are recorded.
        write("ffa2", (byte) 1);
        // the start comes before the answer; the host's list of starts is read before a wait that
        // hands starts on to the services would empty it
        MainLooper.until("the answer to the update check", () -> shadow().getResponses().size() >= 4);
        // AndroidHost.starts keeps each service-start intent; the check must have started
        // VBoxVersionUpdateServer with the CHECK_VERSION_UPDATE action.
        assertTrue(AndroidHost.starts(VBoxVersionUpdateServer.class).stream()
                .anyMatch(i -> "cn.soldalix.vbox.action.CHECK_VERSION_UPDATE".equals(i.getAction())));

        // A write of 0 to ffa4 must lead to the SYSTEM_REBOOT broadcast, which the application's
        // shadow records.
        write("ffa4", (byte) 0);
        box.until("the reboot", Duration.ofSeconds(5), () ->
                !Upkeep.broadcasts("com.soldalix.action.SYSTEM_REBOOT").isEmpty());
        assertNotNull(characteristic("ffa4").getValue());
    }
}
