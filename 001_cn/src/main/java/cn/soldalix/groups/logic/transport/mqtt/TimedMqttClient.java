package cn.soldalix.groups.logic.transport.mqtt;

import cn.soldalix.groups.utils.AppLogger;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.j;
import org.eclipse.paho.client.mqttv3.k;

/**
 * Times the overridden call and logs its start time and elapsed milliseconds under the "MqttEvent"
 * tag.
 */
public class TimedMqttClient extends j {

    public TimedMqttClient(String serverURI, String clientId,
                           k persistence)  throws MqttException{
        super(serverURI, clientId, persistence);
    }

    @Override
    public void a() {
        long time = System.currentTimeMillis();
        AppLogger.debug("MqttEvent", "disconnect_start_time:" + time + "; and time to wait: " + this.b());
        // The elapsed time logged below covers this whole call, including any wait for the value
        // from b().
        MqttManager2.b().a(this.b());
        AppLogger.debug("MqttEvent", "cost_time" + (System.currentTimeMillis() - time));
    }


}
