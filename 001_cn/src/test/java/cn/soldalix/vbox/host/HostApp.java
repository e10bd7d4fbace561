package cn.soldalix.vbox.host;

import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.content.DBHelper;
import cn.soldalix.groups.logic.content.MsgCacheHelper;

/**
 * The app as the tests' host creates it (robolectric.properties): MGApp itself, after closing the
 * databases that a previous test in the same JVM left open. Their two helpers are process-wide
 * singletons; a new application's provider would otherwise attach the cache database to the old,
 * still open connection a second time ("database MsgCache is already in use").
 */
public class HostApp extends MGApp {

    @Override
    public void onCreate() {
        for (Class<?> helper : new Class<?>[]{DBHelper.class, MsgCacheHelper.class}) {
            for (Field field : helper.getDeclaredFields()) {
                if (field.getType() == helper) {
                    SQLiteOpenHelper open = ReflectionHelpers.getStaticField(field);
                    if (open != null) {
                        open.close();
                    }
                    ReflectionHelpers.setStaticField(field, null);
                }
            }
        }
        super.onCreate();
    }
}
