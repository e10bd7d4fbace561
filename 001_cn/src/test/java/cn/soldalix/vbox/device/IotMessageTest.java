package cn.soldalix.vbox.device;

import android.app.Application;
import android.content.ComponentName;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import android_serialport_api.SerialPort;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.utils.SerialPortHelper;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.BoxRunner;
import cn.solbetor.bluetooth.DeviceController;
import com.ftdi.j2xx.d2xx.a_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** IoT commands as MQTT hands them over (MqttManager.messageArrived on the MQTT client's thread). */
@RunWith(BoxRunner.class)
public class IotMessageTest {

    @After
    public void end() {
        CommandLink.endController(DeviceController.getInstance());
    }

    @Test
    public void airConditionersGetTheirFrameAndOtherDevicesTheSerialBatch() throws Exception {
        CommandLink.freshDevices(true);
        Application app = RuntimeEnvironment.getApplication();
        MqttManager mqtt = ReflectionHelpers.getField(
                new AndroidHost().service(new ComponentName(app, CoreService.class)), "mqttManager");
        String payload = "[{\"categoryType\":\"2\",\"isopen\":\"1\",\"serialNumber\":\"3\",\"timingCloseHour\":5,"
                + "\"viotAirCoditioningSet\":{\"model\":\"0\",\"swingWind\":\"1\",\"temperature\":\"23\"}},"
                + "{\"categoryType\":\"1\",\"isopen\":\"1\",\"serialNumber\":\"0010010d0r7IZ0R01\"}]";

        Throwable[] failure = new Throwable[1];
        Thread mqttThread = new Thread(() -> {
            try {
                mqtt.messageArrived("sys/internetOfThings", new MqttMessage(payload.getBytes(StandardCharsets.UTF_8)));
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "MQTT Call");
        mqttThread.start();
        mqttThread.join(3000);
        assertNull(failure[0]);

        a_2 ac = a_2.b(app);
        SerialPort port = SerialPortHelper.getInstance(app).serialPort;
        assertTrue(CommandLink.waitFor(() -> !ac.getWrittenFrames().isEmpty() && port.getWrittenBytes().length > 0, 2000));
        assertEquals(Collections.singletonList("00 03 A2"), ac.getWrittenFrames());
        assertEquals("{\"batch\":[{\"id\":\"0010010d0r7IZ0R01\",\"c2\":\"64\",\"c1\":\"64\",\"c0\":\"01\",\"o\":\"00\"}]}\n",
                new String(port.getWrittenBytes(), StandardCharsets.UTF_8));
    }
}
