package cn.soldalix.groups.logic.transport.mqtt;

import cn.soldalix.groups.utils.AppLogger;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

/**
 * Times the overridden call and logs its start time and elapsed milliseconds under the "MqttEvent"
 * tag.
 */
public class TimedMqttClient extends MqttClient {

    public TimedMqttClient(String serverURI, String clientId,
                           MqttClientPersistence persistence)  throws MqttException{
        super(serverURI, clientId, persistence);
    }

    @Override
    public void disconnect() throws MqttException {
        long time = System.currentTimeMillis();
        AppLogger.debug("MqttEvent", "disconnect_start_time:" + time + "; and time to wait: " + this.getTimeToWait());
        // The elapsed time logged below covers this whole call, including the wait for the
        // disconnect, which is bounded by getTimeToWait().
        aClient.disconnect().waitForCompletion(this.getTimeToWait());
        AppLogger.debug("MqttEvent", "cost_time" + (System.currentTimeMillis() - time));
    }


}
