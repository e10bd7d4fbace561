/*
 * Drives one whole start of the app in a Robolectric host. start prepares the environment, reads
 * the band and bracelet properties into static fields, launches the activity and prints its tabs,
 * and can then walk the screens. It then calls run one or more times to advance time, and finally
 * prints the server URL, provider rows, running services and started activities. run advances the
 * host a second at a time; each second it re-advertises the bands and, at the tenth second counted
 * across all run calls, hands in the bracelet message. BANDS, bracelet and second are static, so
 * start must fill them before the first run call.
 */
package cn.soldalix.vbox;

import android.app.Activity;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import app.mqtt.MqttManager2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.utils.BraceletMessageHandler;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.vbox.attendance.Bands;
import cn.soldalix.vbox.attendance.SchoolBox;
import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.HostMedia;
import cn.soldalix.vbox.host.ModelRunner;
import cn.soldalix.vbox.host.UpdateApk;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vscreen.ui.device_test.DeviceTest;
import standin.server.VBoxServer;

/**
 * The start of 001 in its host (README: the start command of 001). Robolectric has created MGApp
 * from the manifest and run its onCreate; this installs the box's other two apps, launches the
 * launcher activity with the server-address setting pointing at vbox.server, then runs the app for start.seconds seconds (20 by default) as Android would:
 * the main looper, the services the app starts or binds, and its alarms. The box's storage is
 * mounted, it has Bluetooth LE and its media player plays WAV files (HostMedia).
 * -Dstart.model=MODEL creates the app on that box model (e.g. VX-3288K: the Ethernet watchdog, the
 * IP-settings client, the web-server install and the hotspot check start). -Dstart.update=true
 * (with -Dvbox.standin=true) gives the installed app a signing certificate and has the stand-in
 * offer an update APK of build 2 signed with it. -Dstart.model=LIANGZUAN.VSCREEN makes it a
 * V-screen box (the live worker and the provider link start); -Dvbox.say and -Dvbox.record hand it
 * sys/vbox messages (see below). -Dstart.bands and -Dstart.bracelet give it bands around it and a
 * bracelet message (see below).
 */
@RunWith(ModelRunner.class)
public class AppStart {
    /**
     * Filled once from start.bands and read by run every second.
     */
    private static final List<ScanResult> BANDS = new ArrayList<>();
    /**
     * Either "MAC=TEXT" from start.bracelet or null.
     */
    private static String bracelet;
    /**
     * Counts seconds across every run call, so the bracelet message lands at the tenth second
     * overall even when the run is split around the sys/vbox messages.
     */
    private static int second;

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        VBoxServer standin = host.startBox();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        HostMedia.install();
        // Boolean.getBoolean is true only for a system property equal to "true", ignoring case.
        if (standin != null && Boolean.getBoolean("start.update")) {
            offerUpdate(standin);
        }
        // -Dstart.bands=NAME/MAC[/STEPS[/HEARTRATE]],...: the bands and badges around the box (the
        // host has none). They advertise to the box's scan every second; bands accept its GATT
        // connection. The stand-in of this JVM then has the box inside the school with an
        // attendance section and a time slot open all day, so that their scans count at any hour.
        for (String band : System.getProperty("start.bands", "").split(",")) {
            // An unset property splits into one empty entry, which is skipped.
            // "VBand01/C0:00:00:00:00:01/1234/72" gives 1234 steps and heart rate 72, while
            // "Badge/C0:00:00:00:00:03" gives 0 and 0.
            String[] f = band.trim().split("/");
            if (f.length >= 2) {
                BANDS.add(Bands.scanResult(f[0], f[1], f.length > 2 ? Integer.parseInt(f[2]) : 0,
                        f.length > 3 ? Integer.parseInt(f[3]) : 0));
                Bands.acceptConnections(f[1]);
            }
        }
        // The school is opened all day only when some band was given.
        if (standin != null && !BANDS.isEmpty()) {
            SchoolBox.openAllDay(standin.data(), "1");
        }
        // -Dstart.bracelet=MAC=TEXT: a bracelet message for that band, handed in 10 s into the run
        // where the MQTT transport hands a sys/bracelet message over (MqttManager.messageArrived
        // calls BraceletMessageHandler.receiveSyncMessage).
        bracelet = System.getProperty("start.bracelet");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cn.soldalix.vbox", VBoxActivity.class.getName());
        // setup runs the activity through create, start and resume before the title and tabs are
        // read.
        VBoxActivity activity = Robolectric.buildActivity(VBoxActivity.class, launch).setup().get();
        System.out.println("[start] " + activity.getClass().getSimpleName() + ": "
                + ((TextView) activity.findViewById(R.id.title_text)).getText());
        TabLayout tabs = activity.findViewById(R.id.tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("[start] tab " + i + ": " + tabs.getTabAt(i).getText());
        }

        if (Boolean.getBoolean("start.screens")) {
            screens(activity, host);
        }

        // -Dvbox.say=TEXT and -Dvbox.record=PUSH_URL: sys/vbox messages of type "29" (speak TEXT) and
        // "30" (record from 10 s to 75 s after the message), handed in after start.sysvbox seconds
        // (30 by default) where the MQTT transport hands a sys/vbox message over
        // (MqttManager.messageArrived calls MqttManager2.dispatchMessage).
        Duration run = Duration.ofSeconds(Integer.getInteger("start.seconds", 20));
        // The total run includes the wait before the messages: start.seconds 20 with start.sysvbox
        // 30 leaves 20 − 30 = −10 s, so the later run call adds no seconds.
        if (System.getProperty("vbox.say") != null || System.getProperty("vbox.record") != null) {
            Duration before = Duration.ofSeconds(Integer.getInteger("start.sysvbox", 30));
            run(host, before);
            run = run.minus(before);
            // One timestamp anchors both messages: extension carries it as text, and recording
            // runs from now + 10 s to now + 75 s, formatted by DateUtil.formatGmt.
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
                // The payload goes in as UTF-8 bytes, the form the MQTT transport hands over.
                MqttManager2.dispatchMessage(MGApp.getInstance(), payload.getBytes(StandardCharsets.UTF_8));
            }
        }
        run(host, run);

        if (System.getProperty("vbox.say") != null) {
            // where app.tts.SpeechPlayer keeps the sound of a text
            java.io.File sound = new java.io.File(MGApp.getVboxStorageDir() + System.getProperty("vbox.say") + ".wav");
            System.out.println("[start] sound: " + sound + " (" + sound.length() + " bytes)");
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
        Intent started;
        // Each call removes one intent from the shadow's queue, so the loop prints every activity
        // started during the run.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("[start] activity started: " + started);
        }
        if (standin != null) {
            standin.stop();
        }
    }

    /**
     * Runs the app as host.run does, a second at a time: the bands advertise each second and the
     * bracelet message is handed in at 10 s.
     */
    private static void run(AndroidHost host, Duration duration) throws Exception {
        // Only whole seconds are run; any fraction of the Duration is dropped.
        for (long s = 0; s < duration.getSeconds(); s++) {
            host.run(Duration.ofSeconds(1));
            if (!BANDS.isEmpty()) {
                // Adverts are repeated after every second the host runs.
                Bands.advertise(BANDS);
            }
            // second increments on every pass. The message is split at the first '=', so
            // "C0:00:00:00:00:01=hi" gives cardId C0:00:00:00:00:01 and content "hi"; a value
            // without '=' is never sent.
            if (++second == 10 && bracelet != null && bracelet.contains("=")) {
                String payload = new JSONObject().put("cardId", bracelet.substring(0, bracelet.indexOf('=')))
                        .put("content", bracelet.substring(bracelet.indexOf('=') + 1)).put("msgid", 1).toString();
                System.out.println("[start] sys/bracelet: " + payload);
                BraceletMessageHandler.receiveSyncMessage(MGApp.getInstance(), payload.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * start.screens: swipes through the five tabs, presses the debug tab's device-test button, opens
     * the solbetor test screen by its explicit intent, and prints the text of each screen's views.
     */
    private static void screens(VBoxActivity activity, AndroidHost host) throws InterruptedException {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            // Each page gets three seconds to load before its views are printed.
            host.run(Duration.ofSeconds(3));
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            System.out.println("[start] tab " + i + " (" + page.getClass().getSimpleName() + ")");
            printViews(page.getView());
        }
        // The device-test button lives on tab 1, so that tab is made current before the click.
        pager.setCurrentItem(1);
        activity.findViewById(R.id.device_test_btn).performClick();
        // The click only queues an intent in the shadow, so the test activity is built from that
        // intent by hand.
        Intent deviceTest = shadowOf(activity).getNextStartedActivity();
        Activity test = Robolectric.buildActivity(DeviceTest.class, deviceTest).setup().get();
        host.run(Duration.ofSeconds(1));
        System.out.println("[start] " + deviceTest.getComponent().getClassName());
        printViews(test.getWindow().getDecorView());

        // The screen is reached by its explicit class name within this package.
        Intent solbetor = new Intent().setClassName(activity.getPackageName(), "cn.solbetor.MainActivity");
        Activity main = Robolectric.buildActivity(cn.solbetor.MainActivity.class, solbetor).setup().get();
        System.out.println("[start] " + solbetor.getComponent().getClassName());
        printViews(main.getWindow().getDecorView());
    }

    /** Prints each shown text view (buttons included) as "id: text". */
    private static void printViews(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            // Views without an id print as "-"; others print their resource entry name.
            String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("[start]   " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void offerUpdate(VBoxServer standin) throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("vbox-update").toFile();
        java.io.File key = UpdateApk.key(dir, "box");
        // The installed app is signed with the same key as the update, so both carry one
        // certificate.
        UpdateApk.signInstalledApp(key);
        java.io.File apk = UpdateApk.make(dir, "update.apk", "cn.soldalix.vbox", 2, key);
        standin.putFile("vbox-update.apk", java.nio.file.Files.readAllBytes(apk.toPath()));
        java.util.Map<String, Object> version = (java.util.Map<String, Object>) standin.data().get("version");
        version.put("buildCount", 2L);
        version.put("fileSize", apk.length());
        version.put("downLoadUrl", "vbox-update.apk");
        System.out.println("[start] update offered: build 2, " + apk.length() + " bytes");
    }
}
