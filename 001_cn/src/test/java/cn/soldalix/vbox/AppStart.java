package cn.soldalix.vbox;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.mqtt.MqttManager2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.settings.SettingsService;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vlive.provider.SydaVikService;
import standin.server.VBoxServer;

/**
 * The start of 001 in its host (README: the start command of 001). Robolectric has created MGApp
 * from the manifest and run its onCreate; this installs the box's other two apps, launches the
 * launcher activity with the server-address setting pointing at vbox.server, then runs the app for start.seconds seconds (20 by default) as Android would:
 * the main looper, the services the app starts or binds, and its alarms. The box's storage is
 * mounted; -Dvbox.model makes it a V-screen model, -Dvbox.say and -Dvbox.record hand it sys/vbox
 * messages (see below).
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
        // The box's storage is mounted and its media files play.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidHost.playMediaFiles();

        // -Dvbox.model=LIANGZUAN.VSCREEN: the box is a V-screen model. MGApp.onCreate ran before
        // this method with the host's model; on LIANGZUAN.VSCREEN the one thing it does besides is
        // initScreenHelper (the live worker and the provider link), which runs now with that model.
        String model = System.getProperty("vbox.model");
        if (model != null) {
            ShadowBuild.setModel(model);
            ReflectionHelpers.callInstanceMethod(MGApp.getInstance(), "initScreenHelper");
            System.out.println("[start] model " + Build.MODEL);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cn.soldalix.vbox", VBoxActivity.class.getName());
        VBoxActivity activity = Robolectric.buildActivity(VBoxActivity.class, launch).setup().get();
        System.out.println("[start] " + activity.getClass().getSimpleName() + ": "
                + ((TextView) activity.findViewById(R.id.title_text)).getText());
        TabLayout tabs = activity.findViewById(R.id.tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("[start] tab " + i + ": " + tabs.getTabAt(i).getText());
        }

        // -Dvbox.say=TEXT and -Dvbox.record=PUSH_URL: sys/vbox messages of type "29" (speak TEXT) and
        // "30" (record from 10 s to 75 s after the message), handed in after start.sysvbox seconds
        // (30 by default) where the MQTT transport hands a sys/vbox message over
        // (MqttManager.messageArrived calls MqttManager2.dispatchMessage).
        Duration run = Duration.ofSeconds(Integer.getInteger("start.seconds", 20));
        if (System.getProperty("vbox.say") != null || System.getProperty("vbox.record") != null) {
            Duration before = Duration.ofSeconds(Integer.getInteger("start.sysvbox", 30));
            host.run(before);
            run = run.minus(before);
            long now = System.currentTimeMillis();
            List<String> sysVbox = new ArrayList<>();
            if (System.getProperty("vbox.say") != null) {
                sysVbox.add(new JSONObject().put("type", "29").put("id", 2901).put("content", System.getProperty("vbox.say"))
                        .put("extension", String.valueOf(now)).toString());
            }
            if (System.getProperty("vbox.record") != null) {
                sysVbox.add(new JSONObject().put("type", "30").put("pushUrl", System.getProperty("vbox.record"))
                        .put("watchUrl", "").put("pushStartTime", DateUtil.formatGmt(null, now + 10000))
                        .put("pushEndTime", DateUtil.formatGmt(null, now + 75000)).toString());
            }
            for (String payload : sysVbox) {
                System.out.println("[start] sys/vbox: " + payload);
                MqttManager2.dispatchMessage(MGApp.getInstance(), payload.getBytes(StandardCharsets.UTF_8));
            }
        }
        host.run(run);

        if (System.getProperty("vbox.say") != null) {
            // where app.tts.SpeechPlayer keeps the sound of a text
            java.io.File sound = new java.io.File(MGApp.getVboxStorageDir() + System.getProperty("vbox.say") + ".wav");
            System.out.println("[start] sound: " + sound + " (" + sound.length() + " bytes)");
        }
        System.out.println("[start] server: " + ServerUris.getBaseUrl());
        for (android.app.Service service : host.runningServices()) {
            System.out.println("[start] running: " + service.getClass().getName());
        }
        if (standin != null) {
            standin.stop();
        }
    }
}
