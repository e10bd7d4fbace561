/*
 * Sets up the application process. Task executors and logging are always prepared. In the main
 * process it also installs monitoring and crash reporting, starts a fixed set of background
 * services and keeps references to the ones that bind in-process. Processes named with the
 * :remote, :fix or :update suffix stop right after logging setup. The bound core service calls
 * back through a binder stub that sends broadcasts to receivers added with registerActionListener,
 * reports the top activity's state and queues transfer progress onto a dedicated handler thread.
 * Static accessors built on the instance captured in the constructor supply request headers,
 * client id, user agent, storage folders and device-model checks.
 */
package cn.soldalix.groups;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.normerex.share.library.service.NettyUdpServerService;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.http.concrete.RetrofitEngineProxy;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.UpdateAndLogUploader;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.services.AndWebServerApkInstallService;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.services.BraceletMsgSyncService;
import cn.soldalix.groups.logic.services.BluetoothServerService;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.services.ICoreService;
import cn.soldalix.groups.logic.services.IpBroadcastPayServer;
import cn.soldalix.groups.logic.services.MGJobServer;
import cn.soldalix.groups.logic.services.RebootService;
import cn.soldalix.groups.logic.services.VBoxSportUploadServer;
import cn.soldalix.groups.logic.services.VBoxStartServices;
import cn.soldalix.groups.logic.services.VBoxVersionUpdateServer;
import cn.soldalix.groups.logic.services.VLiveWorkerService;
import cn.soldalix.groups.logic.transport.data.ListWorkAttendanceSettingResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.utils.ApHelper;
import cn.soldalix.groups.utils.AppContextHolder;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.CrashHandler;
import cn.soldalix.groups.utils.EthernetMonitor;
import cn.soldalix.groups.utils.IoUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TransferListener;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.qrcode.BackgroundTask;
import cn.soldalix.groups.utils.qrcode.TaskExecutor;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;
import cn.soldalix.settings.ip.IPSettingsHelper;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vscreen.api.SystemBroadcasts;
import cn.soldalix.vscreen.api.VxCpuSerial;

import com.iflytek.cloud.SpeechUtility;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class MGApp extends Application implements Handler.Callback, Response.ResponseListener {


    /**
     * Empty subclass handed to BlockCanary.install in onCreate, so the main-thread block monitor
     * runs with every setting inherited from its base config. Being a non-static inner class, each
     * instance holds a reference to this application.
     */
    public class CollectorConfig extends app.blockcanary.BlockCanaryConfig {


    }

    /**
     * Obtained in onCreate only by processes that pass the background-process check. It stays null
     * otherwise, and restartWifi then returns false.
     */
    private WifiManager wifiManager = null;

    /**
     * Created and registered only in the main process at the end of onCreate; onTerminate
     * unregisters it and sets it back to null.
     */
    private LocaleReceiver localeReceiver;

    /**
     * Marks the locale as stale when the system locale changes and the stored preference is
     * neither "zh" nor "en". The next applyLocale call then follows the new system default, while
     * a pinned language ignores system changes entirely.
     */
    private class LocaleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String language = AppPreferences.getLanguage(context);
            if (!"zh".equals(language) && !"en".equals(language)) {
                localePending = true;
            }
        }
    }

    /**
     * Recomputes only when localePending is set, which is true at startup and after a relevant
     * locale change; otherwise it returns the cached language. A stored "zh" or "en" wins, and
     * anything else falls back to Locale.getDefault(). Example: with an empty preference and a
     * default of de_DE, language becomes "de" and langCode "zh_Hans", because only "en" maps to
     * langCode "en".
     */
    public String applyLocale() {
        if (!localePending) {
            return language;
        }
        // Cleared before the work, so later calls return the cached language until LocaleReceiver
        // sets the flag again.
        localePending = false;

        String pref = AppPreferences.getLanguage(this);

        Locale locale;
        if ("zh".equals(pref) || "en".equals(pref)) {
            if ("zh".equals(pref)) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else {
                locale = Locale.ENGLISH;
            }
        } else {
            locale = Locale.getDefault();
        }

        language = locale.getLanguage();
        if ("en".equals(language)) {
            langCode = "en";
        } else {
            langCode = "zh_Hans";
        }

        // The Configuration object is changed in place and then pushed through updateConfiguration
        // with the current display metrics, so later resource lookups on the base context use the
        // chosen locale.
        Configuration config = getResources().getConfiguration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config,
                getResources().getDisplayMetrics());
        return language;
    }

    @Override
    public void onResponse(Response response) {
        response.getRequestInfo().getRequestId();
    }


    /**
     * Publishes the instance before onCreate runs, so static helpers such as getInstance,
     * getClientId and getRequestHeaders can reach it. postToMain still needs mHandler, which
     * onCreate assigns later and only in non-background processes.
     */
    public MGApp() {
        instance = this;
    }

    /**
     * Runs before the background-process check, so every process hands AppLogger the same tag set,
     * including all names in EventNames.eventNames.
     */
    private void registerLogTags() {
        AppLogger.addLogTag("VBoxActivity");
        AppLogger.addLogTag("VBoxDataFragment");
        AppLogger.addLogTag("RebootService");
        AppLogger.addLogTag("VBoxAttandaceUploadServer");
        AppLogger.addLogTag("VBoxSportUploadServer");
        AppLogger.addLogTag("VBoxAttandanceData");
        AppLogger.addLogTag("VBoxAttandanceInOutUploadService");
        AppLogger.addLogTag("AttendanceDataUtil");
        AppLogger.addLogTag("VLiveServer");
        AppLogger.addLogTag("VLive_Action");
        AppLogger.addLogTag("File_Action");
        AppLogger.addLogTag("VBoxMqttServer");
        AppLogger.addLogTag("MqttEvent");
        AppLogger.addLogTag("EthernetMonitor");
        AppLogger.addLogTag("VBoxVersionUpdateServer");
        AppLogger.addLogTag("BROADCAST_EVENT");
        AppLogger.addLogTag("PC_SEND_DATA");
        AppLogger.addLogTag("Speech");
        AppLogger.addLogTag("MqttEvent");
        AppLogger.addLogTag("XfTts");
        AppLogger.addLogTags(app.constants.EventNames.eventNames);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The order matters. Helpers come first because initIpSettings and initScreenHelper later
        // submit work to TaskExecutor. onPreInit is an empty hook a subclass can fill before
        // anything else starts.
        initHelpers();

        onPreInit();


        // Starts the job service on API 21 and later in every process, since this line runs before
        // both the background check and the main-process check.
        if (Build.VERSION.SDK_INT >= 21)
            startJobService();

        // Logging is prepared before the background check, so :remote, :fix and :update processes
        // also get a log file.
        AppLogger.setContext(this);
        AppLogger.initLogFile();
        AppLogger.debug("MGAppEvent", "onCreate()");

        registerLogTags();

        // Background processes leave here and never get mHandler, wifiManager, services, receivers
        // or the default crash handler installed below.
        if (isBackgroundProcess()) {
            return;
        }

        mHandler = new Handler();

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        SystemClock.uptimeMillis();

        // Must be set before the start and bind helpers below, because each of them returns early
        // while it is false. A process that is neither background nor main reaches those helpers
        // with false and starts nothing.
        mainProcess = isMainProcess();
        if (mainProcess) {
            // Monitoring, crash reporting, speech setup and device logging happen only in the main
            // process. Crash reports carry the same client id that buildHeaders sends with
            // requests.
            app.blockcanary.BlockCanary.install(this, new CollectorConfig()).start();
            ApHelper.initWifiManager(this);
            initLogging();

            // Ethernet monitoring and the HTTP reboot timer are limited to the Yonghui model
            // family and VX-3288K boards, the same set that initIpSettings accepts.
            if (MGApp.isYonghuiDevice() || MGApp.isVx3288Device()) {
                EthernetMonitor.get().startListen();
                EthernetMonitor.get().startHttpRebootTimer(false);
            }

            AppLogger.debug("MGApp", "model="+Build.MODEL);

            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
            CrashReport.setUserId(getClientId(MGApp.this));

            app.tts.SpeechPlayer.init(this);

            SpeechUtility.createUtility(this, "appid=" + getString(R.string.app_id) + ","
                                              + "engine_mode=msc");

            com.ftdi.j2xx.d2xx.LogFacade.setSink(new app.log.D2xxLogger());
        }

        initIpSettings();
        initScreenHelper();



        // Each helper below checks mainProcess itself, so this sequence starts nothing in other
        // processes. onCoreReady starts and binds the core service, which also creates the
        // progress handler thread that postProgress needs.
        startVBoxStartServices();

        startBleService();

        startVersionUpdateService();

        onCoreReady();

        startIpBroadcastService();


        bindSportUploadService();

        startRebootService();

        startNettyUdpServer();

        startApkInstallService();


        // Installed only at this point, so exceptions thrown earlier in onCreate are not seen by
        // it. It writes under "Soldalix.Vbox", the same name getCrashLogFile reads a few lines
        // below.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, "Soldalix.Vbox"));

        // Registered in every non-background process; in non-main ones its handler also logs
        // version and SD card details.
        mediaReceiver = new MediaReceiver();
        mediaReceiver.registerMediaReceiver(this);

        if (mainProcess) {

            // The first call always computes the locale, because localePending starts as true.
            applyLocale();

            UserManager.restoreUserInfo(this);

            logSystemInfo();


            PackageManager pm = getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                Log.d("VersionInfo", String.format("%1$s %2$d", pi.versionName, pi.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
            }

            // Upload the crash log at most once per minute
            if (IoUtils.isExternalStorageReady()) {
                long date = System.currentTimeMillis();
                // Math.abs also lets a backwards clock change trigger an upload. Example: stored
                // 1,000,000 ms and now 1,030,000 ms gives 30,000, which is not over 60,000, so
                // nothing is sent. Now 1,070,000 gives 70,000, so the log is uploaded and the new
                // time stored.
                if (Math.abs(AppPreferences.getLastUploadLogTime(MGApp.this) - date) > 1000 * 60) {
                    File file = CrashHandler.getCrashLogFile("Soldalix.Vbox");
                    UpdateAndLogUploader uploader = new UpdateAndLogUploader(MGApp.this);
                    uploader.uploadCrashLog(file);
                    AppPreferences.setLastUploadLogTime(MGApp.this, date);
                }
            }
            localeReceiver = new LocaleReceiver();
            registerReceiver(localeReceiver, new IntentFilter("android.intent.action.LOCALE_CHANGED"));
        }

    }

    /**
     * Must run first in onCreate: later steps submit BackgroundTask objects through TaskExecutor,
     * and AppContextHolder receives the package name of the generated R class.
     */
    private void initHelpers() {
        TaskExecutor.setApplication(this);
        TaskScheduler.init(this);
        AppContextHolder.init(this, R.class.getPackage().getName());
    }

    /**
     * Called once, from the main-process branch of onCreate. A directory is set on the config only
     * when getPublicVboxDir returns a folder, which requires external storage to be ready.
     * config.a() builds the object that e.a receives.
     */
    private void initLogging() {
        com.lazy.library.logging.a_2 config = com.lazy.library.logging.e.i();
        File dir = getPublicVboxDir();
        if (dir != null) {
            config.a(dir);
        }
        config.f(false);
        config.c(28);
        config.a(3);
        config.e(true);
        config.c(false);
        config.a(false);
        config.b(false);
        config.d(false);
        config.b(31);
        com.lazy.library.logging.e.a(this, config.a());
    }

    public Resources wrapResources(Resources resources) {
        return resources;
    }

    /**
     * Like the other start helpers it does nothing outside the main process. Starting the service,
     * rather than binding it, keeps it running regardless of any client.
     */
    private void startNettyUdpServer() {
        if (!mainProcess) {
            return;
        }
        Intent NettyUdpServerService = new Intent(this, NettyUdpServerService.class);
        startService(NettyUdpServerService);

    }

    private void startVBoxStartServices() {
        if (!mainProcess) {
            return;
        }
        startService(new Intent(this, VBoxStartServices.class));
    }

    /**
     * Needs the "file" data scheme because media mount intents carry a file: URI; a filter without
     * a scheme would not match them.
     */
    private class MediaReceiver extends BroadcastReceiver {
        public MediaReceiver() {
        }

        public void registerMediaReceiver(Context context) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);

            filter.addDataScheme("file");

            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only mount and scanner events act, by re-running AppLogger.initLogFile. Removed,
            // unmounted and bad-removal actions are received but fall through with no effect.
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)
                    || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                AppLogger.initLogFile();
                if (!mainProcess) {
                    AppLogger.logVersionInfo();
                    AppLogger.logSdCardLoaded();
                }
            }
        }
    }

    private void logSystemInfo() {
        String logInfo = buildSystemInfo(this);
        Log.i("SystemInfo", logInfo);
    }

    private static String buildSystemInfo(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        String release = Build.VERSION.RELEASE;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Produces one comma-separated line of SDK level, release string and display metrics
        // (density, pixel size, scaled density, x/y dpi and density dpi) for the SystemInfo log
        // tag.
        return "SDK=" + sdk + ", Release=" + release + ", Density=" + metrics.density + ", Width="
                + metrics.widthPixels + ", Height=" + metrics.heightPixels + ", ScaledDensity="
                + metrics.scaledDensity + ", xdpi=" + metrics.xdpi + ", ydpi=" + metrics.ydpi
                + ", DensityDpi=" + metrics.densityDpi;
    }

    protected void onPreInit() {
    }

    @SuppressWarnings("unused")
    public boolean isNotNormal() {
        return !isNormalMode();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here because classes held in secondary dex files must be loadable
        // before onCreate executes.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Each release is guarded by a null check and followed by clearing the field, so every
        // receiver and the core binding is released at most once.
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        CoreServiceConnection connection = coreServiceConnection;
        if (connection != null) {
            unbindService(connection);
            coreServiceConnection = null;
        }
        if (localeReceiver != null) {
            unregisterReceiver(localeReceiver);
            localeReceiver = null;
        }

    }

    private void bindSportUploadService() {
        if (!mainProcess) {
            return;
        }
        // Bound with BIND_AUTO_CREATE, so the service is created on demand. sportUploadServer is
        // filled only when the returned binder is the service's LocalBinder.
        sportConnection = new SportUploadConnection();
        Intent serviceIntent = new Intent(this, VBoxSportUploadServer.class);
        bindService(serviceIntent, sportConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * True once the sport upload service has connected. SportUploadConnection never clears the
     * reference on disconnect.
     */
    public static boolean hasSportUploadServer() {
        return getInstance().sportUploadServer != null;
    }

    public void onActivityCreate(Activity activity) {

    }

    public void registerActivity(Activity activity) {
        NotificationHelper.clearNotification(activity);
    }

    /**
     * Records the resumed activity as top and tells the core service its component name. Any
     * remote failure is swallowed, so a dead core service cannot break an activity's resume.
     */
    public void onActivityResumed(Activity activity) {
        setTopActivity(activity);
        ICoreService coreService = instance.coreService;
        if (coreService != null) {
            try {
                coreService.notifyComponent(activity.getComponentName());
            } catch (Exception ignored) {
            }
        }
    }

    public void unRegisterActivity(Activity activity) {

    }

    public void onActivityDestroy(Activity activity) {

    }

    public void onActivityStarted(Activity activity) {

    }

    public void onActivityStopped(Activity activity) {

    }

    public final boolean isMainProcess() {
        return isMainProcessNamed(getPackageName());
    }

    /**
     * Compares the name listed for this pid with the given name. Example: a process named
     * "cn.soldalix.groups:remote" does not equal the package name, so this returns false; it also
     * returns false when the pid is not listed.
     */
    protected boolean isMainProcessNamed(String mainProcessName) {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am
                .getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
            if (appProcess.pid == pid) {
                if (StringUtils.isEqual(appProcess.processName, mainProcessName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the exact names package + ":remote", ":fix" or ":update" count. Any other suffix
     * continues through the rest of onCreate.
     */
    protected boolean isBackgroundProcess() {

        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am
                .getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        String pkg = getPackageName();
        String remoteProcessStart = pkg + ":remote";
        String fixProcessStart = pkg + ":fix";
        String updateProcessStart = pkg + ":update";
        for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
            if (appProcess.pid == pid) {
                String processName = appProcess.processName;
                if (StringUtils.isEqual(processName, remoteProcessStart)
                        || StringUtils.isEqual(processName, fixProcessStart)
                        || StringUtils.isEqual(processName, updateProcessStart)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void onCoreReady() {
        startDefaultCoreService();
    }

    /**
     * Starts the service only while no core interface is held. coreService is set asynchronously
     * in onServiceConnected, so a call made before the connection arrives starts and binds once
     * more.
     */
    public synchronized void ensureCoreService() {
        if (coreService == null) {
            startDefaultCoreService();
        }
    }

    /**
     * Override hook: returning false skips startService but, in the main process, still binds.
     */
    protected boolean shouldStartCoreService() {
        return true;
    }

    protected void startJobService() {

        Intent startServiceIntent = new Intent(getApplicationContext(), MGJobServer.class);
        startService(startServiceIntent);
    }

    /**
     * mHandler is created with new Handler() in onCreate, which runs on the main thread, so posted
     * runnables run there. Background processes never create it.
     */
    public static void postToMain(Runnable run) {
        instance.mHandler.post(run);
    }

    public Handler getMainHandler() {
        return mHandler;
    }

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    public long getMaxCacheSize() {
        return 20 * 1024 * 1024;
    }

    public Intent createCoreIntent() {
        return new Intent(this, CoreService.class);
    }

    /**
     * A null intent means the default CoreService intent. Every process may start the service, but
     * only the main process binds to it and owns the progress thread. It is synchronized on this,
     * the same monitor that CoreServiceConnection uses.
     */
    public synchronized void startCoreService(Intent intent) {
        if (null == intent) {
            intent = createCoreIntent();
        }

        if (shouldStartCoreService()) {
            startService(intent);
        }

        if (!mainProcess) {
            return;
        }



        final CoreServiceConnection connection = new CoreServiceConnection();
        // The connection is stored only when bindService succeeds, so onTerminate unbinds a real
        // binding. A repeated call replaces the stored connection.
        if (bindService(intent, connection,
                BIND_AUTO_CREATE
        )) {
            this.coreServiceConnection = connection;
        }

        // The progress thread is created once per process, because progressHandler is checked for
        // null. handleMessage then runs on that thread.
        if (mainProcess && progressHandler == null) {
            progressThread = new HandlerThread("ProgressHandlerThread");
            progressThread.start();
            progressHandler = new Handler(progressThread.getLooper(), this);
        }
    }

    public synchronized void startDefaultCoreService() {
        startCoreService(null);
    }

    /**
     * Both callbacks lock MGApp.this. coreBound makes a repeated connect or disconnect a no-op, so
     * the callback is registered once per binding.
     */
    private class CoreServiceConnection implements ServiceConnection {

        private void sendBindChanged() {
            LocalBroadcastManager.getInstance(MGApp.this)
                    .sendBroadcast(new Intent("cn.soldalix.vbox.action.SERVICE_BIND_CHANGED"));
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            AppLogger.debug("MGAppEvent", "onServiceConnected()");
            synchronized (MGApp.this) {
                if (coreBound) {
                    return;
                }

                coreBound = true;
                coreService = ICoreService.Stub.asInterface(service);
                // Created once and reused, so the same stub is registered again after every
                // reconnect.
                if (serviceCallback == null) {
                    serviceCallback = new ServiceCallback();
                }

                try {
                    coreService.registerCallback(serviceCallback);
                } catch (Exception ex) {
                    AppLogger.logError("MGAppEvent", "registerCallback error.", ex);
                }

                // Sent through LocalBroadcastManager, so components in this process can re-check
                // the core service after either a bind or an unbind.
                sendBindChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            AppLogger.debug("MGAppEvent", "onServiceDisconnected()");
            synchronized (MGApp.this) {
                if (!coreBound) {
                    return;
                }

                coreBound = false;
                coreService = null;

                sendBindChanged();
            }
        }
    }

    /**
     * Binder stub that the core service calls into. These methods run on binder threads rather
     * than the main thread, and they pass work to the registered receivers or to progressHandler.
     */
    private class ServiceCallback extends IServiceCallback.Stub {

        @Override
        public void onBroadcast(Intent intent) {
            // On KICK_OUT the user state is reset before listeners see the intent, so they already
            // observe the cleared user.
            if ("cn.soldalix.vbox.action.KICK_OUT".equals(intent.getAction())) {
                UserManager.reset();
                MGApp.this.kickStatus = 0;
            }
            dispatchBroadcast(intent);
        }

        @Override
        public boolean isTopActivityBusy() {
            return isCurrentActivityBusy();
        }

        @Override
        public int getTopPageState() {
            return getCurrentPageState();
        }

        @Override
        public void onProgress(String activityName, long progress, long speed,
                      long allcount) {
            postProgress(activityName, progress, speed, allcount);
        }

        @Override
        public void onMessage(String toClientId, int operation, Bundle data) {
            StringUtils.isEqual(toClientId, UserInfo.getInstance().getUserId());
        }
    }

    /**
     * Packs the four values into message 0 and sends it to progressHandler, so listeners run on
     * ProgressHandlerThread rather than on the binder thread. It needs progressHandler, which only
     * the main process creates in startCoreService.
     */
    public void postProgress(String key,
                             long complete, long total, long second) {
        Object[] params = new Object[] {key, complete, total, second};
        progressHandler.obtainMessage(0, params).sendToTarget();
    }

    public void setAttendanceSettings(List<ListWorkAttendanceSettingResp.AttendanceSection> attendanceSettings) {
        this.attendanceSettings = attendanceSettings;
    }

    public void onAttendanceSetting(ListWorkAttendanceSettingResp.AttendanceSection section) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Unboxes the values in the order postProgress packed them and notifies listeners under
        // progressLock; a null or empty list does nothing. Returning true for every message stops
        // Handler from calling its own handleMessage.
        switch (msg.what) {
            case 0: {
                Object[] o = (Object[]) msg.obj;
                String key = (String) o[0];
                long complete = (Long) o[1];
                long total = (Long) o[2];
                long second = (Long) o[3];
                synchronized (progressLock) {
                    if (progressListeners != null && !progressListeners.isEmpty()) {
                        for (TransferListener listener : progressListeners) {
                            listener.onTransfer(key, complete, total, second);
                        }
                    }
                }
                break;
            }
            default:
        }
        return true;
    }

    /**
     * Lazily created once; synchronized so concurrent callers share a single instance.
     */
    public synchronized app.base.core.AppPreferences getBootstrap() {
        if (bootstrap == null) {
            bootstrap = new app.base.core.AppPreferences(this);
        }
        return bootstrap;
    }

    protected IRetrofitEngineProxy createEngineProxy(Context context) {
        return new RetrofitEngineProxy();
    }

    /**
     * A new map is built on each call. Example: with token "t1" and langCode "en" it holds
     * User-Agent and MFUser-Agent (the same string), Content-type, tokenId "t1", clientId and lang
     * "en". With no token, or before applyLocale runs, the tokenId and lang keys are left out.
     */
    protected Map<String, String> buildHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        String userAgent = getUserAgent(context);
        headers.put("User-Agent", userAgent);
        headers.put("MFUser-Agent", userAgent);
        headers.put("Content-type", "application/json;charset=UTF-8");

        String tokenId = UserInfo.getInstance().getToken();
        if (tokenId != null) {
            headers.put("tokenId", tokenId);
        }

        String clientId = getClientId(context);
        Log.d("MGApp", "getClientId: "+clientId);
        headers.put("clientId", clientId);

        String langCode = MGApp.getInstance().getLangCode();
        if (langCode != null) {
            headers.put("lang", langCode);
        }

        return headers;
    }

    public static Map<String, String> getRequestHeaders(Context context) {
        return instance.buildHeaders(context);
    }

    public static synchronized MGApp getInstance() {
        return instance;
    }

    /**
     * The proxy is created once. Debug off and file logging on are applied again on every call,
     * overriding any change made in between.
     */
    public static synchronized IRetrofitEngineProxy getRetrofitEngine(Context context) {
        if (engineProxy == null) {
            engineProxy = instance.createEngineProxy(context);
        }
        if (engineProxy != null) {
            engineProxy.setDebug(false);
            engineProxy.writeLogFileEnable(true);
        }

        return engineProxy;
    }

    /**
     * Cached after the first successful build. If the package lookup throws, the value stays null
     * and the next call tries again.
     */
    public static synchronized String getUserAgent(Context context) {
        if (userAgent == null) {
            try {
                userAgent = instance.buildVersionInfo(context);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return userAgent;
    }

    /**
     * Resolved once per process and then kept, so later changes to the device id or Android ID are
     * not seen.
     */
    public static synchronized String getClientId(Context context) {
        if (clientIdCache == null) {
            clientIdCache = instance.resolveClientId();
        }
        return clientIdCache;
    }

    /**
     * Prefers the telephony device id. An id longer than two characters made of one repeated
     * character, such as "AAAAAAAA", is discarded and the Android ID used instead. Returns null
     * when neither source yields a value.
     */
    public static String findClientId(Context context) {
        String deviceId = getDeviceId(context);
        Log.d("获取客户端ID被调用了", "clientId === ===="+deviceId);
        AppLogger.debug("MGApp", "findClientId DeviceId: " + deviceId);
        // A device id made of one repeated character is treated as invalid
        if (deviceId != null && deviceId.length() > 2 && isSameCharString(deviceId)) {
            deviceId = null;
        }

        if (StringUtils.isEmpty(deviceId)) {
            deviceId = getAndroidId(context);
        }
        return deviceId;
    }

    /**
     * Failures such as a missing permission or a null manager are logged and turn into null, which
     * findClientId then replaces with the Android ID.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            return telephonyManager.getDeviceId();
        } catch (Exception ex) {
            AppLogger.logError("MGApp", "getDeviceId error", ex);
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            AppLogger.logError("MGApp", "getAndroidId error", ex);
            return null;
        }
    }

    public static String getMacAddress() {
        try {
            // Keeps the first 17 characters, the length of a colon-separated address like
            // "aa:bb:cc:dd:ee:ff", which drops the trailing newline, then upper-cases it. Returns
            // null when the file cannot be read.
            return Utility.readFileToString("/sys/class/net/eth0/address").substring(0, 17).toUpperCase();
        } catch (IOException ex) {
            AppLogger.logError("MGApp", "getMacAddress error", ex);
            return null;
        }
    }

    protected static String getModelName() {
        String model = Build.MODEL;
        // A model name whose character count differs from its byte count in the default charset
        // contains non-ASCII text and is encoded. "VBOX", with 4 characters and 4 bytes, is
        // returned unchanged.
        return model != null && model.length() > 0 && model.length() != model.getBytes().length
                ? StringUtils.encode(model) : model;
    }

    /**
     * Held weakly so tracking the top activity never keeps a destroyed one alive. It is read from
     * binder threads by the page-state methods below.
     */
    private static WeakReference<Activity> topActivity;

    public static void setTopActivity(Activity activity) {
        // Resuming the same activity again keeps the existing reference instead of allocating a
        // new one.
        if (topActivity != null && topActivity.get() == activity) {
            return;
        }
        topActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Returns 0 when there is no live top activity or it is neither base class, 1 when the page is
     * closed, 2 when busy and 3 when open and idle; closed takes precedence over busy.
     */
    public static int getCurrentPageState() {
        WeakReference<Activity> reference = topActivity;
        if (reference == null) {
            return 0;
        }

        Activity activity = reference.get();
        if (activity == null) {
            return 0;
        }

        int result = 0;
        if (activity instanceof MGBaseActivity) {
            MGBaseActivity booboo = (MGBaseActivity) activity;
            if (booboo.isPageClosed()) {
                result = 1;
            } else if (!booboo.isBusy()) {
                result = 3;
            } else {
                result = 2;
            }
        } else if (activity instanceof MGBaseFragmentActivity) {
            MGBaseFragmentActivity react = (MGBaseFragmentActivity) activity;
            if (react.isPageClosed()) {
                result = 1;
            } else if (!react.isBusy()) {
                result = 3;
            } else {
                result = 2;
            }
        }
        return result;
    }

    public static boolean isCurrentActivityBusy() {
        WeakReference<Activity> reference = topActivity;
        if (reference == null) {
            return false;
        }

        Activity activity = reference.get();
        if (activity == null) {
            return false;
        }

        if (activity instanceof MGBaseActivity) {
            return ((MGBaseActivity) activity).isBusy();
        } else if (activity instanceof MGBaseFragmentActivity) {
            return ((MGBaseFragmentActivity) activity).isBusy();
        }
        return false;
    }

    public static boolean isSameCharString(String checkStr) {
        String regex = "([a-zA-z0-9])(\\1)*";

        // The first character is captured and only repeats of it may follow; Pattern.matches
        // requires the whole string to match. "7777" matches, "7778" does not, and "" does not.
        return Pattern.matches(regex, checkStr);
    }

    @SuppressWarnings("unused")
    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    @SuppressWarnings("unused")
    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }

    public boolean isNormalMode() {
        // Both values must be exactly "2"; a null in either yields false.
        return "2".equals(state) && "2".equals(mode);
    }

    public String getLangCode() {
        return langCode;
    }

    public boolean isNotCurrentLanguage(String langCode) {
        // Compares with the language set by applyLocale, which is null until the first call.
        return !StringUtils.isEqual(langCode, language);
    }

    private static File externalDataFilesDir;

    public static File getStorageDir() {
        // Fixed external SD mount path. Whether it exists decides where the video folders go.
        return new File("/storage/extsd");
    }


    private static File getVboxDir() {
        return new File(getStorageDir(), "Soldalix.Vbox");
    }

    /**
     * Double-checked lazy creation of Android/data/<package>/files on primary storage; the folder
     * is made if missing. Only getAppDir's pre-FROYO branch uses it.
     */
    private static File getExternalDataFilesDir() {
        if (externalDataFilesDir == null) {
            synchronized (MGApp.class) {
                if (externalDataFilesDir == null) {
                    File sd = Environment.getExternalStorageDirectory();
                    File dir = new File(sd, "Android/data");
                    File packageDir = new File(dir, instance.getPackageName());
                    File filesDir = new File(packageDir, "files");
                    if (!filesDir.exists()) {
                        filesDir.mkdirs();
                    }
                    externalDataFilesDir = filesDir;
                }
            }
        }
        return externalDataFilesDir;
    }

    private static File vboxDir;

    /**
     * Set only once external storage is ready. Until then it stays null and each call checks
     * again, so initLogging may run without a directory.
     */
    private static File getPublicVboxDir() {
        if (vboxDir == null) {
            synchronized (MGApp.class) {
                if (vboxDir == null) {
                    if (IoUtils.isExternalStorageReady()) {
                        File sd = Environment.getExternalStorageDirectory();
                        File dir = new File(sd, "Soldalix.Vbox");
                        dir.mkdirs();
                        vboxDir = dir;
                    }
                }
            }
        }
        return vboxDir;
    }

    public static File getVboxStorageDir() {
        return getPublicVboxDir();
    }

    public static File getAudioDir() {
        return getAppDir("audio");
    }

    /**
     * Uses the fixed SD path when that mount exists, otherwise the public folder, and returns null
     * when neither is available. The record-video subfolder is created on demand.
     */
    public static File getRecordVideoDir() {
        File dir;
        if (getStorageDir().exists()) {
            dir = getVboxDir();
        } else {
            dir = getPublicVboxDir();
        }

        if (dir == null) {
            return null;
        }
        File file = new File(dir, "record-video");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Chooses its base the same way as getRecordVideoDir, but uses a separate recording-video
     * subfolder.
     */
    public static File getRecordingVideoDir() {
        File dir;
        if (getStorageDir().exists()) {
            dir = getVboxDir();
        } else {
            dir = getPublicVboxDir();
        }

        if (dir == null) {
            return null;
        }
        File file = new File(dir, "recording-video");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * On API 8 and later getExternalFilesDir is used, and it returns null when storage is
     * unavailable. Either branch marks the folder hidden from media scanning through
     * IoUtils.hideFromMedia.
     */
    private static File getAppDir(String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            File base = instance.getExternalFilesDir(name);
            if (base == null) {
                return null;
            }
            if (!base.exists()) {
                base.mkdirs();
            }
            IoUtils.hideFromMedia(base);
            return base;
        }

        File base = getExternalDataFilesDir();
        if (base == null) {
            AppLogger.logWarning("MGApp", "external files dir is Null.");
            return null;
        }
        File appDir = new File(base, name);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        IoUtils.hideFromMedia(appDir);
        return appDir;
    }

    private List<ListWorkAttendanceSettingResp.AttendanceSection> attendanceSettings;

    public List<ListWorkAttendanceSettingResp.AttendanceSection> getAttendanceSettings() {
        return attendanceSettings;
    }

    /**
     * Turns Wi-Fi off, blocks the calling thread for 2000 ms, then returns the result of turning
     * it back on. Returns false when Wi-Fi was already off or the manager is null. An interrupt
     * only shortens the wait.
     */
    public boolean restartWifi() {
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AppLogger.debug("MGApp", "restartWifiEnabled");
                return wifiManager.setWifiEnabled(true);
            }
            return false;
        }
        return false;
    }


    private VLiveConnection vLiveConnection;

    /**
     * The service is started and then bound, so it keeps running after an unbind. Called from
     * initScreenHelper's background task, which means vLiveWorkerService is filled asynchronously.
     */
    private void bindLiveWorker() {
        if (!mainProcess) {
            return;
        }
        Intent liveWorker = new Intent(this, VLiveWorkerService.class);
        startService(liveWorker);

        vLiveConnection = new VLiveConnection();
        bindService(liveWorker, vLiveConnection, BIND_AUTO_CREATE);
    }

    /**
     * Any unique object can serve as the monitor. It guards both listener maps together, so they
     * stay consistent with each other.
     */
    private final static Object listenerLock = UUID.randomUUID();

    /**
     * Removes the receiver's action list from listenerKeys, then removes the receiver from each of
     * those actions in actionReceivers. Emptied lists stay in the map, and an unknown receiver
     * changes nothing.
     */
    public static synchronized void unregisterActionListener(BaseIntentReceiver action) {
        synchronized (listenerLock) {
            List<String> list = null;
            Map<BaseIntentReceiver, List<String>> map = instance.listenerKeys;
            if (map != null) {
                list = map.get(action);
                map.remove(action);
            }

            if (list == null || list.isEmpty()) {
                return;
            }

            Map<String, List<BaseIntentReceiver>> actionReceivers = instance.actionReceivers;
            if (actionReceivers == null) {
                return;
            }
            for (String key : list) {
                List<BaseIntentReceiver> actions = actionReceivers.get(key);
                if (actions != null) {
                    actions.remove(action);
                }
            }
        }
    }

    /**
     * Keeps two maps in step: receiver to actions, and action to receivers. contains checks drop
     * duplicates, so each receiver gets an intent once. Example: register(r, "A", "B") and then
     * register(r, "B") leaves r→[A, B], A→[r] and B→[r].
     */
    public static synchronized void registerActionListener(BaseIntentReceiver receiver, String... actions) {
        synchronized (listenerLock) {
            if (instance.listenerKeys == null) {
                instance.listenerKeys = new HashMap<BaseIntentReceiver, List<String>>();
            }
            if (instance.actionReceivers == null) {
                instance.actionReceivers = new HashMap<String, List<BaseIntentReceiver>>();
            }
            List<String> keys = instance.listenerKeys.get(receiver);
            if (keys == null) {
                keys = new ArrayList<String>();
                instance.listenerKeys.put(receiver, keys);
            }
            for (String action : actions) {
                if (!keys.contains(action)) {
                    keys.add(action);
                }
                List<BaseIntentReceiver> receivers = instance.actionReceivers.get(action);
                if (receivers == null) {
                    receivers = new ArrayList<BaseIntentReceiver>();
                    instance.actionReceivers.put(action, receivers);
                }
                if (!receivers.contains(receiver)) {
                    receivers.add(receiver);
                }
            }
        }
    }

    /**
     * Called from ServiceCallback.onBroadcast on a binder thread. Receivers run synchronously, in
     * registration order, while listenerLock is held. Intents with a null action, or with no
     * listener for their action, are dropped.
     */
    private void dispatchBroadcast(Intent intent) {
        Map<String, List<BaseIntentReceiver>> actions = this.actionReceivers;
        if (actions == null || actions.isEmpty()) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        synchronized (listenerLock) {
            List<BaseIntentReceiver> receivers = actionReceivers.get(action);
            if (receivers == null || receivers.isEmpty()) {
                return;
            }

            for (BaseIntentReceiver receiver : receivers) {
                receiver.onReceive(intent);
            }
        }
    }

    private String resolveChannelPackage(PackageInfo packetInfo) {


        // The stored domain config URL takes precedence; the built-in server URL is used only when
        // it is empty.
        String
                serverAddress =
                AppPreferences.getDomainConfigUrl();

        if (StringUtils.isEmpty(serverAddress)) {
            serverAddress = ServerUris.getServerUrl();
        }

        // Demo servers identify the client with the demo package name
        if (StringUtils.isNotEmpty(serverAddress) && StringUtils.isValidUrl(serverAddress)) {


            if (serverAddress.contains("m.demo-server.example")
               || serverAddress.contains("x.demo-campus.example")) {
                return "cn.soldalix.vbox.demo";
            }
        }

        return packetInfo.packageName;
    }

    /**
     * The version name is cut at its first space, and non-ASCII text is encoded. The result has
     * the form
     * version=[channel(name_code)/Android(release)];screen=[w:width,h:height];info=[identify:package];model=[model].
     * getUserAgent catches the NameNotFoundException.
     */
    protected String buildVersionInfo(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String versionName = packageInfo.versionName;
        if (versionName.indexOf(' ') > -1) {
            versionName = versionName.substring(0, versionName.indexOf(' '));
        }
        String version = versionName.length() != versionName.getBytes().length
                ? StringUtils.encode(versionName) : versionName;
        String modelName = getModelName();
        String model = modelName == null ? "" : modelName;
        return String.format("version=[%s(%s_%d)/Android(%s)];screen=[w:%d,h:%d];info=[identify:%s];model=[%s]",
                AppConfig.channel.getName(), version, Integer.valueOf(packageInfo.versionCode), Build.VERSION.RELEASE,
                Integer.valueOf(metrics.widthPixels), Integer.valueOf(metrics.heightPixels),
                resolveChannelPackage(packageInfo), model);
    }

    /**
     * On devices passing the SystemBroadcasts VX check, a non-empty value has its colons stripped
     * and "AS-VX" prefixed, e.g. "AA:BB:CC:DD:EE:FF" becomes "AS-VXAABBCCDDEEFF". Otherwise the
     * result is "A-" plus findClientId, which String.format renders as "A-null" when nothing is
     * found.
     */
    protected String resolveClientId() {
        if (SystemBroadcasts.isVx3288kDevice()) {
            VxCpuSerial vxCpuSerial = VxCpuSerial.getInstance();
            String cpuSerial = vxCpuSerial.getCPUSerial();
            if (StringUtils.isNotEmpty(cpuSerial)) {
                cpuSerial = getMacAddress();
            }

            if (!StringUtils.isEmpty(cpuSerial)) {
                cpuSerial = String.format("AS-VX%s", cpuSerial.replaceAll(":", ""));
            }
            if (StringUtils.isNotEmpty(cpuSerial)) {
                return cpuSerial;
            }
        }

        String name = getPackageName();
        int start = name.indexOf('.');
        name = name.substring(start+1);
        return String.format("A-%s", findClientId(this));
    }

    public Intent getLaunchIntent(Context context, boolean forceNormal) {
        return VBoxActivity.newIntent(this);
    }

    public Intent getHomeIntent(Context context) {
        return VBoxActivity.newIntent(this);
    }

    private boolean isVScreenDevice() {
        // Combines the Liangzuan model, the Yonghui family and the SystemBroadcasts VX check.
        return isLiangzuanDevice() || isYonghuiDevice()
                || SystemBroadcasts.isVx3288kDevice();
    }

    public static boolean isLiangzuanDevice() {
        return "LIANGZUAN.VSCREEN".equals(Build.MODEL);
    }

    /**
     * Runs only in the main process on these devices. The work happens on a TaskExecutor thread,
     * so screenHelper and the live worker binding appear after onCreate returns, and readers may
     * see null until then.
     */
    private void initScreenHelper() {
        if (!mainProcess) {
            return;
        }
        if (!isVScreenDevice()) {
            return;
        }
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected void doInBackground() {
                screenHelper = new app.vlive.server.PlayerHolder();
                bindLiveWorker();
                screenHelper.ensureConnected(MGApp.this);
            }
        };
        TaskExecutor.getInstance().submit(task);
    }


    public static boolean isYonghuiDevice() {
        // Case-insensitive, and it includes "VBOX", so isVboxDevice being true always implies this
        // is true too.
        return "YONGHUI.VSCREEN".equalsIgnoreCase(Build.MODEL)
               || "YF_XXXG".equalsIgnoreCase(Build.MODEL) || "VBOX".equalsIgnoreCase(Build.MODEL);
    }

    public static boolean isVx3288Device() {
        return "VX-3288K".equals(Build.MODEL);
    }

    public static boolean isVboxDevice() {
        return "VBOX".equalsIgnoreCase(Build.MODEL);
    }

    public static boolean isDeviceInfoLogEnabled() {
        return isYonghuiDevice() || isLiangzuanDevice() || isVx3288Device();
    }

    /**
     * YF_XXXG boards reboot on "com.android.yf_reboot"; the other Yonghui boards on the system
     * reboot action.
     */
    public static boolean usesYfRebootAction() {
        return "YF_XXXG".equalsIgnoreCase(Build.MODEL);
    }

    public static boolean usesSystemRebootAction() {
        // Means the Yonghui family minus YF_XXXG, which leaves YONGHUI.VSCREEN and VBOX.
        return isYonghuiDevice() && !usesYfRebootAction();
    }

    public static boolean isDemoPackage() {
        return "cn.soldalix.vscreen.demo".equals(getInstance().getPackageName());
    }

    /**
     * Created off the main thread, and only in the main process of the Yonghui family or VX-3288K
     * boards; ipSettingsHelper stays null until the task runs.
     */
    private void initIpSettings() {
        if (!mainProcess) {
            return;
        }
        if (!MGApp.isYonghuiDevice() && !MGApp.isVx3288Device()) {
            return;
        }
        BackgroundTask r = new BackgroundTask() {
            @Override
            protected void doInBackground() {
                ipSettingsHelper = new IPSettingsHelper();
                ipSettingsHelper.init(MGApp.this);
            }
        };
        TaskExecutor.getInstance().submit(r);
    }

    /**
     * Only an in-process LocalBinder yields a reference. A disconnect leaves the last reference in
     * place.
     */
    private class SportUploadConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            AppLogger.writeInfo("SportUploadConnection", "onServiceConnected");


            if (binder instanceof VBoxSportUploadServer.LocalBinder) {
                VBoxSportUploadServer.LocalBinder localBinder = (VBoxSportUploadServer.LocalBinder) binder;
                sportUploadServer = localBinder.getService();

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    /**
     * initPayMessage runs on every connection, including reconnects after the service restarts.
     */
    private class IpBroadcastConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            AppLogger.writeInfo("IpBroadcastPayServer", "onServiceConnected");


            if (binder instanceof IpBroadcastPayServer.LocalBinder) {
                IpBroadcastPayServer.LocalBinder localBinder = (IpBroadcastPayServer.LocalBinder) binder;
                ipBroadcastService = localBinder.getService();
                ipBroadcastService.initPayMessage();

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }


    /**
     * Unlike the sport and BLE connections, this one clears its reference on disconnect.
     */
    private class VLiveConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            if (binder instanceof VLiveWorkerService.LocalBinder) {
                VLiveWorkerService.LocalBinder localBinder = (VLiveWorkerService.LocalBinder) binder;
                vLiveWorkerService = localBinder.getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            vLiveWorkerService = null;
        }
    }


    /**
     * startTimeTask runs each time the binding connects, so a reconnect starts it again.
     */
    private class BleConnection implements ServiceConnection {


        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {

            if (binder instanceof BLEServices.LocalBinder) {
                BLEServices.LocalBinder localBinder = (BLEServices.LocalBinder) binder;

                bleService = localBinder.getService();
                bleService.startTimeTask();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    public void startBleService() {
        if (!mainProcess) {
            return;
        }
        // BluetoothServerService is started only on API 23 and later; the BLEServices binding
        // happens on every API level.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Intent intent = new Intent(this, BluetoothServerService.class);
            startService(intent);
        }
        bleConnection = new BleConnection();
        bindBleService(bleConnection);
        // The bracelet messages go to the bands this service finds (its own alarm only restarts it).
        startService(new Intent(this, BraceletMsgSyncService.class));
    }

    public void bindBleService(BleConnection bleConnection) {

        Intent BLEIntent = new Intent(this, BLEServices.class);
        bindService(BLEIntent, bleConnection, BIND_AUTO_CREATE);

    }


    public void startIpBroadcastService() {
        if (!mainProcess) {
            return;
        }
        // Started and then bound, so the pay service outlives its binding; the binding only serves
        // to obtain the local reference.
        Intent IpBroadcastIntent = new Intent(this, IpBroadcastPayServer.class);
        startService(IpBroadcastIntent);
        ipBroadcastConnection = new IpBroadcastConnection();
        bindIpBroadcastService(ipBroadcastConnection);

    }

    public void bindIpBroadcastService(IpBroadcastConnection ipBroadcastConnection) {

        Intent BroadcastIntent = new Intent(this, IpBroadcastPayServer.class);
        AppLogger.writeInfo("IpBroadcastPayServer", "bindBroadcastService");
        bindService(BroadcastIntent, ipBroadcastConnection, BIND_AUTO_CREATE);
    }


    public void startRebootService() {
        if (!mainProcess) {
            return;
        }
        Intent rebootIntent = new Intent(this, RebootService.class);
        startService(rebootIntent);
    }

    public void startVersionUpdateService() {
        if (!mainProcess) {
            return;
        }
        Intent versionIntent = new Intent(this, VBoxVersionUpdateServer.class);
        startService(versionIntent);

    }

    private void startApkInstallService() {
        if (!mainProcess) {
            return;
        }
        Intent intent = new Intent(this, AndWebServerApkInstallService.class);
        startService(intent);
    }

    /**
     * Set and cleared only inside CoreServiceConnection while holding the MGApp.this lock; it is
     * null until the first binding completes.
     */
    private ICoreService coreService;

    private IServiceCallback serviceCallback;

    private boolean coreBound;

    /**
     * False until onCreate assigns it, so every start helper called before that point does
     * nothing.
     */
    private boolean mainProcess;

    private MediaReceiver mediaReceiver;

    private CoreServiceConnection coreServiceConnection;

    /**
     * Guards progressListeners while handleMessage walks the list on the progress thread.
     */
    private final static Object progressLock = UUID.randomUUID();


    private ArrayList<TransferListener> progressListeners;

    private HandlerThread progressThread;

    private Handler progressHandler;


    private Handler mHandler;

    /**
     * Both maps are created lazily on first registration and are guarded by listenerLock.
     */
    private HashMap<String, List<BaseIntentReceiver>> actionReceivers;
    private HashMap<BaseIntentReceiver, List<String>> listenerKeys;

    private String state;
    private String mode;

    private String language;
    private String langCode;


    /**
     * Starts as true so the first applyLocale call always resolves a locale.
     */
    private boolean localePending = true;

    private app.base.core.AppPreferences bootstrap;


    /**
     * Assigned in the constructor; every static accessor in this class dereferences it.
     */
    private static MGApp instance;
    private static String userAgent;
    private static String clientIdCache;
    private static IRetrofitEngineProxy engineProxy;

    private int kickStatus;

    /**
     * The public service references below are filled by their connections or background tasks and
     * are null until those complete.
     */
    public VLiveWorkerService vLiveWorkerService;

    public app.vlive.server.PlayerHolder screenHelper;

    public BleConnection bleConnection;

    public SportUploadConnection sportConnection;

    public BLEServices bleService;

    public IpBroadcastPayServer ipBroadcastService;

    public IpBroadcastConnection ipBroadcastConnection;

    public IPSettingsHelper ipSettingsHelper;

    public VBoxSportUploadServer sportUploadServer;
}
