package cn.soldalix.vbox.push;

import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.util.ReflectionHelpers;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.SysMessageManager;
import cn.soldalix.groups.logic.SysMessageManager2;
import cn.soldalix.groups.logic.content.AttendanceBoxHelper;
import cn.soldalix.groups.logic.content.BraceletBoxHelper;
import cn.soldalix.groups.logic.content.DBHelper;
import cn.soldalix.groups.logic.content.MsgCacheHelper;

/**
 * Test helper. On a device a process holds one app, and the app's singletons keep the first
 * context and open database they get. Robolectric runs every test class in one process with a new
 * app each test but keeps static fields: this drops the singletons that hold a context or a
 * database, so that the next test's app opens its own (MGProvider attaches the cache database to
 * the main connection once per connection).
 */
final class ProcessState {

    private ProcessState() {
    }

    static void reset() {
        close(DBHelper.class, "sInstance");
        close(MsgCacheHelper.class, "INSTANCE");
        close(BraceletBoxHelper.class, "INSTANCE");
        close(AttendanceBoxHelper.class, "INSTANCE");
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(MessageManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SysMessageManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SysMessageManager2.class, "sMessageManager", null);
    }

    private static void close(Class<?> helperClass, String field) {
        SQLiteOpenHelper helper = ReflectionHelpers.getStaticField(helperClass, field);
        if (helper != null) {
            helper.close();
            ReflectionHelpers.setStaticField(helperClass, field, null);
        }
    }
}
