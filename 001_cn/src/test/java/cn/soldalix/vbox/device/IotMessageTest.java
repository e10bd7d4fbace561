/*
 * Publishes one IoT command list on the broker's sys/internetOfThings topic and checks how it is
 * split between two outputs. The entry with categoryType 2 must give exactly one frame among those
 * written through a_2.b(app). The entry with categoryType 1 must give one JSON batch line on
 * SerialPortHelper's port. The MQTT connection must stay up while the list is handled.
 */
package cn.soldalix.vbox.device;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import android_serialport_api.SerialPort;
import cn.soldalix.groups.utils.SerialPortHelper;
import cn.soldalix.vbox.push.Broker;
import cn.soldalix.vbox.push.PushTestSupport;
import cn.solbetor.bluetooth.DeviceController;
import com.ftdi.j2xx.d2xx.a_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** IoT commands as they arrive through the broker (sys/internetOfThings). */
public class IotMessageTest extends PushTestSupport {

    @After
    public void end() {
        // Runs after each test so that the DeviceController singleton this test used is ended
        // before the next one starts.
        CommandLink.endController(DeviceController.getInstance());
    }

    @Test
    public void airConditionersGetTheirFrameAndOtherDevicesTheSerialBatch() throws Exception {
        CommandLink.freshDevices(true);
        startConnected();

        Broker.publish("sys/internetOfThings", "[{\"categoryType\":\"2\",\"isopen\":\"1\",\"serialNumber\":\"3\",\"timingCloseHour\":5,"
                + "\"viotAirCoditioningSet\":{\"model\":\"0\",\"swingWind\":\"1\",\"temperature\":\"23\"}},"
                + "{\"categoryType\":\"1\",\"isopen\":\"1\",\"serialNumber\":\"0010010d0r7IZ0R01\"}]");

        SerialPortHelper serial = SerialPortHelper.getInstance(app);
        // Both outputs come from the handling of the published message, so the test polls for
        // them. The null check lets the poll go on while serial.serialPort is still unset instead
        // of failing there.
        runUntil("the AC frame and the serial batch", 10, () -> !a_2.b(app).getWrittenFrames().isEmpty()
                && serial.serialPort != null && serial.serialPort.getWrittenBytes().length > 0);
        a_2 ac = a_2.b(app);
        SerialPort port = serial.serialPort;
        assertEquals(Collections.singletonList("00 03 A2"), ac.getWrittenFrames());
        // Only the categoryType 1 entry shows up in the serial batch, and the batch ends with a
        // newline; the categoryType 2 entry appears only in the frame list above.
        assertEquals("{\"batch\":[{\"id\":\"0010010d0r7IZ0R01\",\"c2\":\"64\",\"c1\":\"64\",\"c0\":\"01\",\"o\":\"00\"}]}\n",
                new String(port.getWrittenBytes(), StandardCharsets.UTF_8));
        // A handler that throws drops the connection.
        assertTrue(ShadowLog.getLogsForTag("MqttEvent").stream().noneMatch(l -> l.msg.startsWith("connectionLost")));
    }
}
