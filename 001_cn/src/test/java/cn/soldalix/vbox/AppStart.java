package cn.soldalix.vbox;

import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.services.VBoxMqttServer;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.settings.SettingsService;
import cn.soldalix.vbox.attendance.Bands;
import cn.soldalix.vbox.attendance.SchoolBox;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vlive.provider.SydaVikService;
import standin.server.VBoxServer;

/**
 * The start of 001 in its host (README: the start command of 001). Robolectric has created MGApp
 * from the manifest and run its onCreate; this installs the box's other two apps, launches the
 * launcher activity with the server-address setting pointing at vbox.server, then runs the app for start.seconds seconds (20 by default) as Android would:
 * the main looper, the services the app starts or binds, and its alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        host.installService("cn.soldalix.settings.ip", 4,
                new Intent("cn.soldalix.settings.ip.IIPSettingsRemoteService").setPackage("cn.soldalix.settings.ip"),
                SettingsService.class);
        host.installService("cn.soldalix.vlive.provider_v2", 191224,
                new Intent("cn.soldalix.vlive.provider.SydaVikService").setPackage("cn.soldalix.vlive.provider_v2"),
                SydaVikService.class);

        // The server-address setting points at this machine (the stand-in server's address), set
        // as the server-address screen sets it.
        String server = System.getProperty("vbox.server", "http://127.0.0.1:8686");
        // -Dvbox.standin=true: the VBox server stand-in runs in this JVM on vbox.server's port.
        VBoxServer standin = Boolean.getBoolean("vbox.standin")
                ? VBoxServer.start(java.net.URI.create(server).getPort()) : null;
        AppPreferences.setDomainConfigUrl(server);
        ServerUris.setBaseUrl(server);

        // -Dstart.bands=NAME/MAC[/STEPS[/HEARTRATE]],...: the bands and badges around the box (the
        // host has none). They advertise every second once the box scans; bands accept its GATT
        // connection. The stand-in of this JVM then has the box inside the school with an
        // attendance section and a time slot open all day, so that their scans count at any hour.
        List<ScanResult> bands = new ArrayList<>();
        for (String band : System.getProperty("start.bands", "").split(",")) {
            String[] f = band.trim().split("/");
            if (f.length >= 2) {
                bands.add(Bands.scanResult(f[0], f[1], f.length > 2 ? Integer.parseInt(f[2]) : 0,
                        f.length > 3 ? Integer.parseInt(f[3]) : 0));
                Bands.acceptConnections(f[1]);
            }
        }
        if (standin != null && !bands.isEmpty()) {
            SchoolBox.openAllDay(standin.data(), "1");
        }
        // -Dstart.bracelet=MAC=TEXT: a bracelet message for that band, handed to the box's MQTT
        // connection 10 s into the run as the broker delivers it (topic sys/bracelet).
        String bracelet = System.getProperty("start.bracelet", "");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cn.soldalix.vbox", VBoxActivity.class.getName());
        VBoxActivity activity = Robolectric.buildActivity(VBoxActivity.class, launch).setup().get();
        System.out.println("[start] " + activity.getClass().getSimpleName() + ": "
                + ((TextView) activity.findViewById(R.id.title_text)).getText());
        TabLayout tabs = activity.findViewById(R.id.tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("[start] tab " + i + ": " + tabs.getTabAt(i).getText());
        }

        int seconds = Integer.getInteger("start.seconds", 20);
        for (int s = 0; s < seconds; s++) {
            host.run(Duration.ofSeconds(1));
            if (!bands.isEmpty()) {
                Bands.advertise(bands);
            }
            if (s == 10 && bracelet.contains("=")) {
                handToMqtt(host, "{\"cardId\":\"" + bracelet.substring(0, bracelet.indexOf('='))
                        + "\",\"content\":\"" + bracelet.substring(bracelet.indexOf('=') + 1) + "\",\"msgid\":1}");
            }
        }

        System.out.println("[start] server: " + ServerUris.getBaseUrl());
        for (Map<String, String> row : SchoolBox.rows(BoxContract.AttendanceRecord.CONTENT_URI)) {
            System.out.println("[start] attendance record: " + row);
        }
        for (Map<String, String> row : SchoolBox.rows(BoxContract.BraceletIm.CONTENT_URI)) {
            System.out.println("[start] bracelet message: " + row);
        }
        for (android.app.Service service : host.runningServices()) {
            System.out.println("[start] running: " + service.getClass().getName());
        }
        if (standin != null) {
            standin.stop();
        }
    }

    private static void handToMqtt(AndroidHost host, String payload) throws Exception {
        for (android.app.Service service : host.runningServices()) {
            if (service instanceof VBoxMqttServer) {
                MqttManager mqtt = ReflectionHelpers.getField(service, "mqttManager");
                System.out.println("[start] bracelet message over MQTT: " + payload);
                mqtt.messageArrived("sys/bracelet", new MqttMessage(payload.getBytes(StandardCharsets.UTF_8)));
                return;
            }
        }
        System.out.println("[start] no MQTT service for the bracelet message");
    }
}
