/*
 * Lets tests play the Android system around the app. installService registers another package and
 * wires a bind intent to a service instance built here. service() reuses Robolectric's
 * real-bound-service records, so starts and binds reach one instance. run() loops over delivering
 * queued starts, firing due alarms and idling the main looper. startBox is the usual entry point:
 * it installs both companion apps and points the app at the server URL.
 */
package cn.soldalix.vbox.host;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;
import cn.soldalix.settings.SettingsService;
import cn.soldalix.vlive.provider.SydaVikService;
import standin.server.VBoxServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app beyond Robolectric's defaults: started services are created once
 * and get their start commands (the same instance that a bind reaches, bindService itself creating
 * the app's own services through robolectric.bindRealServices), due alarms fire, and the other
 * apps of the box (002's SettingsService, 003's SydaVikService) are installed, bindable and
 * startable.
 */
public final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The other apps' services, by the action their clients use. */
    private final java.util.Map<String, Service> otherApps = new java.util.HashMap<>();
    /**
     * Supplies the startId for onStartCommand; all services share it, so each delivered start gets
     * the next number, beginning at 1.
     */
    private int startId;
    /** The starts of services of apps that are not on the host, as they were handed on. */
    private final List<Intent> otherAppStarts = new ArrayList<>();

    /**
     * Installs another app of the box with the version code its client checks, and makes a bind
     * with the client's intent reach that app's service.
     */
    public void installService(String packageName, int versionCode, Intent bindIntent,
                               Class<? extends Service> serviceClass) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The service is created once, here, and kept. Binds with this intent and implicit starts
        // with its action both reach this same instance.
        Service service = Robolectric.buildService(serviceClass, bindIntent).create().get();
        otherApps.put(bindIntent.getAction(), service);
        IBinder binder = service.onBind(bindIntent);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(packageName, serviceClass.getName()), binder);
    }

    /**
     * What a start sets up before the launch: the box's other two apps installed with the version
     * codes their clients check, and the server-address setting pointing at vbox.server (this
     * machine), set as the server-address screen sets it. With -Dvbox.standin=true the VBox server
     * stand-in runs in this JVM on vbox.server's port; it is returned (else null).
     */
    public VBoxServer startBox() throws java.io.IOException {
        installSettingsApp();
        installProvider(191224);
        String server = System.getProperty("vbox.server", "http://127.0.0.1:8686");
        VBoxServer standin = Boolean.getBoolean("vbox.standin")
                ? VBoxServer.start(java.net.URI.create(server).getPort()) : null;
        pointAt(server);
        return standin;
    }

    /** Installs 002 (version code 4) with its SettingsService. */
    public void installSettingsApp() {
        installService("cn.soldalix.settings.ip", 4,
                new Intent("cn.soldalix.settings.ip.IIPSettingsRemoteService").setPackage("cn.soldalix.settings.ip"),
                SettingsService.class);
    }

    /** Installs 003 with the given version code and its SydaVikService. */
    public void installProvider(int versionCode) {
        installService("cn.soldalix.vlive.provider_v2", versionCode,
                new Intent("cn.soldalix.vlive.provider.SydaVikService").setPackage("cn.soldalix.vlive.provider_v2"),
                SydaVikService.class);
    }

    /** The app's TaskScheduler jobs with the tag that wait to run (their delays run in real time). */
    public static List<TaskScheduler.Job> jobs(String tag) {
        TaskScheduler scheduler = TaskScheduler.getInstance();
        // Reads TaskScheduler's private jobs map by reflection and copies the list while holding
        // the scheduler's monitor. Callers get a copy to iterate without the lock, and an unknown
        // tag yields an empty list, not null.
        Map<String, List<TaskScheduler.Job>> jobs = ReflectionHelpers.getField(scheduler, "jobs");
        synchronized (scheduler) {
            List<TaskScheduler.Job> tagged = jobs.get(tag);
            return tagged == null ? new ArrayList<>() : new ArrayList<>(tagged);
        }
    }

    /** Points the app at a server, as the server-address screen stores it. */
    public static void pointAt(String url) {
        // Writes both the stored preference and the in-memory base URL, so code reading either one
        // sees the same server.
        AppPreferences.setDomainConfigUrl(url);
        ServerUris.setBaseUrl(url);
    }

    /** The records of the services that bindService created for real, by component. */
    private Map<ComponentName, Object> boundRecords() {
        // Reaches Robolectric's private map of really bound services through reflection; if the
        // field names realBoundServices or records do not match, getField fails here.
        Object instrumentation = Shadow.extract(android.app.ActivityThread.currentActivityThread().getInstrumentation());
        Object realBoundServices = ReflectionHelpers.getField(instrumentation, "realBoundServices");
        return ReflectionHelpers.getField(realBoundServices, "records");
    }

    /** The running instance of one of the app's services, created on first use. */
    public Service service(ComponentName component) {
        Map<ComponentName, Object> records = boundRecords();
        Object record = records.get(component);
        if (record == null) {
            try {
                // A component not bound yet gets a new record in the same map, so a later
                // bindService for it finds this record and reaches the same instance.
                record = ReflectionHelpers.callConstructor(
                        Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord"),
                        ClassParameter.from(ComponentName.class, component));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            records.put(component, record);
        }
        // create runs only while the record has no service, so repeated calls return the instance
        // made the first time.
        if (ReflectionHelpers.getField(record, "service") == null) {
            ReflectionHelpers.callInstanceMethod(record, "create");
        }
        return ReflectionHelpers.getField(record, "service");
    }

    /** The services that run now, bound or started. */
    public List<Service> runningServices() {
        List<Service> services = new ArrayList<>();
        // Records whose service was never created are left out.
        for (Object record : boundRecords().values()) {
            Service service = ReflectionHelpers.getField(record, "service");
            if (service != null) {
                services.add(service);
            }
        }
        return services;
    }

    /** The starts the app asked for, of the given service. */
    public static List<Intent> starts(Class<?> service) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Implicit intents have no component and never match. getAllStartedServices only reads
            // the list, unlike getNextStartedService, which consumes it.
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The starts of other apps' services (no app of the host runs them) that were handed on so far. */
    public List<Intent> otherAppStarts() {
        return new ArrayList<>(otherAppStarts);
    }

    /** Gives each service start that the app asked for to its (single) service instance. */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // An implicit start whose action belongs to an installed companion goes to that
            // instance before resolveService is tried.
            if (component == null && otherApps.containsKey(intent.getAction())) {
                otherApps.get(intent.getAction()).onStartCommand(intent, 0, ++startId);
                continue;
            }
            if (component == null) {
                // Other implicit starts are resolved through the package manager; a start that
                // resolves to nothing is logged and dropped.
                android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                if (info == null) {
                    System.out.println("[host] no service for " + intent);
                    continue;
                }
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            // Services outside the app's own package are never run, only recorded for
            // otherAppStarts.
            if (!app.getPackageName().equals(component.getPackageName())) {
                System.out.println("[host] start of another app's service: " + intent);
                otherAppStarts.add(intent);
                continue;
            }
            // service() creates the instance on first use, so a start before any bind creates it
            // too.
            service(component).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Fires the alarms whose time has come. */
    public void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC types are compared with wall-clock time and the other types with elapsed
            // realtime. For example, an ELAPSED_REALTIME alarm set for 7000 fires once
            // elapsedRealtime reaches 7000.
            boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            long now = rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** Runs the main looper, the service starts and the alarms for the given time. */
    public void run(Duration duration) throws InterruptedException {
        // Each round also sleeps 100 ms of real time, so the loop lasts about the given wall-clock
        // time while the looper clock moves about the same amount. A zero duration still makes one
        // round.
        long end = System.currentTimeMillis() + duration.toMillis();
        do {
            deliverStartedServices();
            fireDueAlarms();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        // A final delivery picks up starts made during the last idle.
        deliverStartedServices();
    }
}
