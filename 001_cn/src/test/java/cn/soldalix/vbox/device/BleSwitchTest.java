/*
 * Drives a simulated BLE switch through the debug tab of a newly set-up activity and checks the
 * bytes that reach it. The test first resets the shared device singletons with
 * freshDevices(false). It then installs a GATT interceptor on the switch's address, which builds
 * the switch's services and reports the connection on the main looper. Clicking btn2 connects,
 * idling the looper lets discovery and the descriptor write run, and each btn3 click writes one
 * frame. The after method ends the controller singleton so its threads do not outlive the test.
 */
package cn.soldalix.vbox.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

import cn.soldalix.vbox.R;
import cn.soldalix.vbox.host.BoxRunner;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.solbetor.bluetooth.DeviceController;
import com.dallarex.axablesdk.operation.AXABleConnectionImp;
import com.dallarex.axablesdk.utils.BleUuids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A BLE switch as the debug tab drives it: btn2 connects the switch (notifications on, then the
 * password check), btn3 switches line 1 on, and again off.
 */
@RunWith(BoxRunner.class)
public class BleSwitchTest {

    @After
    public void end() {
        // Quits the threads of the current controller instance, which otherwise would keep running
        // into the next test.
        CommandLink.endController(DeviceController.getInstance());
    }

    @Test
    public void theDebugTabConnectsTheSwitchAndSwitchesLineOne() throws Exception {
        CommandLink.freshDevices(false);
        BluetoothDevice switchDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("98:07:2D:92:CC:F0");
        // A one-element array lets the interceptor lambda hand out the GATT it receives, since a
        // lambda can only capture effectively final locals.
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        // The descriptor is made outside the interceptor so the test can read back the value the
        // app writes to it after connecting.
        BluetoothGattDescriptor notifications = new BluetoothGattDescriptor(BleUuids.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE);
        shadowOf(switchDevice).setGattConnectionInterceptor(g -> {
            // The switch: service fff0 with fff1 to write commands to and fff2 that notifies.
            BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE_FFF0_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.CHARACTERISTIC_FFF1_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUuids.CHARACTERISTIC_FFF2_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(notifications);
            service.addCharacteristic(notify);
            shadowOf(g).addDiscoverableService(service);
            gatt[0] = g;
            // The connection is reported through a post, so it arrives after the connect call has
            // returned.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(switchDevice.getAddress()));
        });
        VBoxActivity activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();

        activity.findViewById(R.id.btn2).performClick();
        // 1600 ms of main-looper time lets the connection, service discovery and descriptor write
        // run before the assertions below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(AXABleConnectionImp.getInstance().getConnectState("98:07:2D:92:CC:F0"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifications.getValue());

        activity.findViewById(R.id.btn3).performClick();
        assertArrayEquals(new byte[]{0x10, 1}, shadowOf(gatt[0]).getLatestWrittenBytes());
        activity.findViewById(R.id.btn3).performClick();
        assertArrayEquals(new byte[]{0x11, 1}, shadowOf(gatt[0]).getLatestWrittenBytes());
    }
}
