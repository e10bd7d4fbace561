/*
 * Puts the app's static state back as a fresh process would have it, in a set order. It first
 * stops the app's thread pool and waits up to 10 s, so no task of the last test runs during the
 * reset. It then closes and forgets the database helpers and clears the singletons and session
 * fields. Last, it stops TaskScheduler's executor. Every step reaches its field by name through
 * reflection, so renaming one of those fields in the app makes the reset fail at run time.
 */
package cn.soldalix.vbox.host;

import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.autorecord.AutoRecordScheduler;
import app.mqtt.MqttManager2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.SysMessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.content.AttendanceBoxHelper;
import cn.soldalix.groups.logic.content.BraceletBoxHelper;
import cn.soldalix.groups.logic.content.DBHelper;
import cn.soldalix.groups.logic.content.MsgCacheHelper;
import cn.soldalix.groups.utils.ThreadPoolManager;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;

/**
 * What a new process of the app starts with, where Robolectric keeps static state between tests
 * (BoxRunner calls it before each test's app is created and after each test): the database
 * helpers closed and dropped (MGProvider attaches the cache database once per connection, so a
 * second app on the old connection would fail to start), the singletons that keep a context, and
 * the in-memory session (UserInfo, VBoxConfig, the VBoxManager and its server, the played ids),
 * the recording schedule (its handler thread belongs to the last test), the scheduled jobs
 * (TaskScheduler's delays run in real time, so a job of the last test would run in this one) and
 * the cached storage directory. The app's thread pool ends with the process: a task of the last
 * test (a camera ping that then asks for the timetable) would otherwise reach the next test's
 * server.
 */
public final class NewProcess {
    private NewProcess() {
    }

    public static void reset() throws IllegalAccessException, InterruptedException {
        // The pool comes from ThreadPoolManager's private executor field; a null pool is skipped.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ThreadPoolManager.getThreadPool(), "executor");
        if (pool != null) {
            pool.shutdownNow();
            // shutdownNow interrupts running tasks. The wait's result is ignored, so tasks that
            // outlast 10 s do not fail the reset.
            pool.awaitTermination(10, TimeUnit.SECONDS);
        }
        close(DBHelper.class, "sInstance");
        close(MsgCacheHelper.class, "INSTANCE");
        close(BraceletBoxHelper.class, "INSTANCE");
        close(AttendanceBoxHelper.class, "INSTANCE");
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(MessageManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SysMessageManager.class, "instance", null);

        UserInfo userInfo = UserInfo.getInstance();
        // Sets each instance field of the existing UserInfo singleton to null, keeping the same
        // instance that other code may hold; static fields are left alone.
        for (Field f : UserInfo.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(userInfo, null);
            }
        }
        // VBoxConfig keeps its instance; only the box and the main device it holds are dropped.
        VBoxConfig.get().setVbox(null);
        VBoxConfig.get().setMainVVisionDevice(null);
        ReflectionHelpers.setStaticField(VBoxManager.class, "sInstance", null);
        MqttManager2.playIds.clear();
        ReflectionHelpers.setStaticField(AutoRecordScheduler.class, "scheduler", null);
        AutoRecordScheduler.pushUrls.clear();
        AutoRecordScheduler.pushAddress = null;
        ReflectionHelpers.setStaticField(MGApp.class, "vboxDir", null);
        // Read from the static field, so a scheduler is only touched when one already exists.
        TaskScheduler scheduler = ReflectionHelpers.getStaticField(TaskScheduler.class, "instance");
        if (scheduler != null) {
            // Stopping the executor ends jobs whose real-time delays would otherwise still run
            // during the next test.
            ReflectionHelpers.<java.util.concurrent.ExecutorService>getField(scheduler, "executor").shutdownNow();
            ReflectionHelpers.setStaticField(TaskScheduler.class, "instance", null);
        }
    }

    private static void close(Class<?> helperClass, String field) {
        // Takes the helper from the named static field; a field that is still null is skipped.
        SQLiteOpenHelper helper = ReflectionHelpers.getStaticField(helperClass, field);
        if (helper != null) {
            try {
                // A RuntimeException from close is ignored and the field is cleared anyway, so one
                // failing helper does not stop the rest of the reset.
                helper.close();
            } catch (RuntimeException e) {
                // a connection the last test's environment already shut
            }
            ReflectionHelpers.setStaticField(helperClass, field, null);
        }
    }
}
