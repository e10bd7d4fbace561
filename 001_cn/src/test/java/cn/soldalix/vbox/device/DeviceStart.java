package cn.soldalix.vbox.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android_serialport_api.SerialPort;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.SerialPortHelper;
import cn.soldalix.vbox.R;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.solbetor.ble.BleUuids;
import com.ftdi.j2xx.d2xx.a_2;
import standin.server.VBoxServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (as AppStart, with its vbox.server and vbox.standin) with the local device
 * control on: the debug tab's btn1 starts the command server (VBoxService, port 1234), the
 * air-conditioner USB controller is attached (-Dac.present=false leaves it out), a Wi-Fi access
 * point "VBOXAP" is in range and the relay BB:A0:56:0E:1D:2C answers. For start.seconds seconds
 * (60 by default) it prints what reaches the devices: each record written to the serial port,
 * each frame written to the USB controller, the relay's last frame, the Wi-Fi networks added (and
 * joined) and the Bluetooth state. The light controller on the serial port answers each batch with
 * one line per light ({"id":...,"ec":"0"}). Commands are sent to 127.0.0.1:1234 from outside.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    @Test
    public void start() throws Exception {
        // What the app's crash handler records goes to its log file; the start prints it too.
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler that was in place before is kept, so each uncaught exception is printed and
        // still passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.out.println("[device] uncaught in " + thread.getName() + ":");
            e.printStackTrace(System.out);
            crashHandler.uncaughtException(thread, e);
        });
        AndroidHost host = new AndroidHost();
        // May give null, which is checked before stop at the end.
        VBoxServer standin = host.startBox();
        // ac.present defaults to true; parseBoolean attaches the controller only for the text true
        // in any case, so any other value leaves it out.
        a_2.setDevicePresent(Boolean.parseBoolean(System.getProperty("ac.present", "true")));
        // A Wi-Fi access point in range, and the relay (BB:A0:56:0E:1D:2C): service ffe0 with the
        // writable ffe1, connecting a moment after it is called.
        WifiManager wifi = (WifiManager) MGApp.getInstance().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("VBOXAP", "00:11:22:33:44:55", "[WPA2-PSK]", -40, 2412)));
        BluetoothDevice relay = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("BB:A0:56:0E:1D:2C");
        // Every GATT the app gets for the relay is kept, because it may connect more than once;
        // all of them are watched for writes.
        List<BluetoothGatt> relayLinks = new ArrayList<>();
        shadowOf(relay).setGattConnectionInterceptor(g -> {
            BluetoothGattService service = new BluetoothGattService(BleUuids.serviceUuid,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(g).addDiscoverableService(service);
            relayLinks.add(g);
            // The connection is reported 500 ms later on the main looper, so the relay connects a
            // moment after the app's call.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> shadowOf(g).notifyConnection(relay.getAddress()), 500);
        });

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cn.soldalix.vbox", VBoxActivity.class.getName());
        VBoxActivity activity = Robolectric.buildActivity(VBoxActivity.class, launch).setup().get();
        View btn1 = activity.findViewById(R.id.btn1);
        System.out.println("[device] debug tab btn1 (start the command server) clicked: " + btn1.performClick());

        // Each second is five 200 ms steps, so the default 60 gives 300 steps.
        int seconds = Integer.getInteger("start.seconds", 60);
        // These counters and last-seen values carry across steps so that only new output is
        // printed.
        int serialSeen = 0;
        int framesSeen = 0;
        byte[] relaySeen = null;
        String wifiSeen = "";
        Boolean bluetoothSeen = null;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < seconds * 5; i++) {
            host.run(Duration.ofMillis(200));
            SerialPort port = SerialPortHelper.getInstance(MGApp.getInstance()).serialPort;
            if (port != null) {
                byte[] written = port.getWrittenBytes();
                // serialSeen indexes the cumulative written bytes, so each byte is read once. A
                // record split across steps waits in line until its newline arrives.
                for (; serialSeen < written.length; serialSeen++) {
                    // Each byte is cast straight to char, which keeps ASCII text intact.
                    char c = (char) written[serialSeen];
                    if (c != '\n') {
                        line.append(c);
                        continue;
                    }
                    System.out.println("[device] serial port <- " + line);
                    // Each record must be an object with a batch array; one without it throws, and
                    // the run ends.
                    JSONArray batch = new JSONObject(line.toString()).getJSONArray("batch");
                    StringBuilder reply = new StringBuilder();
                    for (int j = 0; j < batch.length(); j++) {
                        // The answer has one line per light: its id, with ec "0".
                        reply.append(new JSONObject().put("id", batch.getJSONObject(j).getString("id"))
                                .put("ec", "0")).append('\n');
                    }
                    System.out.print("[device] light controller -> " + reply);
                    // The answer is encoded as GBK before it is fed to the port.
                    port.receive(reply.toString().getBytes(Charset.forName("GBK")));
                    line.setLength(0);
                }
            }
            List<String> frames = a_2.b(MGApp.getInstance()).getWrittenFrames();
            for (; framesSeen < frames.size(); framesSeen++) {
                System.out.println("[device] ac controller <- " + frames.get(framesSeen));
            }
            for (BluetoothGatt link : relayLinks) {
                byte[] written = shadowOf(link).getLatestWrittenBytes();
                // The comparison is by reference, so a frame is printed whenever a different array
                // is the latest written, even if its bytes are the same.
                if (written != null && written != relaySeen) {
                    relaySeen = written;
                    StringBuilder hex = new StringBuilder();
                    for (byte b : written) {
                        hex.append(String.format("%02x", b));
                    }
                    System.out.println("[device] relay <- " + hex);
                }
            }
            StringBuilder networks = new StringBuilder();
            for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
                // A network is marked joined when its networkId equals the last enabled one; with
                // none enabled, -2 is compared, so no entry is marked.
                networks.append(c.SSID).append(c.networkId == (shadowOf(wifi).getLastEnabledNetwork() == null
                        ? -2 : shadowOf(wifi).getLastEnabledNetwork().first) ? " (joined) " : " ");
            }
            if (!networks.toString().equals(wifiSeen)) {
                wifiSeen = networks.toString();
                System.out.println("[device] wifi networks: " + wifiSeen);
            }
            boolean bluetooth = BluetoothAdapter.getDefaultAdapter().isEnabled();
            // The first step always prints, since bluetoothSeen starts as null.
            if (bluetoothSeen == null || bluetooth != bluetoothSeen) {
                bluetoothSeen = bluetooth;
                System.out.println("[device] bluetooth on: " + bluetooth);
            }
        }
        for (android.app.Service service : host.runningServices()) {
            System.out.println("[device] running: " + service.getClass().getName());
        }
        if (standin != null) {
            standin.stop();
        }
    }
}
