/*
 * Opens a version-1 SQLite database file that holds one table of attendance rows, shared through a
 * lazily built instance for the whole process. The SQLiteOpenHelper framework creates the table on
 * the first open by calling onCreate, which also logs how long the DDL took.
 */
package cn.soldalix.groups.logic.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import cn.soldalix.groups.utils.AppLogger;

public class AttendanceBoxHelper extends SQLiteOpenHelper {

    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully constructed helper.
     */
    private static volatile AttendanceBoxHelper INSTANCE;

    @SuppressWarnings("SameParameterValue")
    private AttendanceBoxHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Double-checked locking: only the first caller's context is used, and contexts passed later
     * are ignored.
     */
    public static AttendanceBoxHelper getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AttendanceBoxHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AttendanceBoxHelper(context, "box_attendance.db", null, 1);
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        long startTime = SystemClock.uptimeMillis();

        String sqlCreateTable = "CREATE TABLE IF NOT EXISTS ATTENDANCE_RECORD(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "cId TEXT," +
                "type TEXT," +
                "date TEXT," +
                "time TEXT," +
                "section TEXT," +
                "in_state TEXT," +
                "out_state TEXT," +
                "upl TEXT," +
                "schoolId TEXT," +
                "timestamp TEXT" +
                ")";
        db.execSQL(sqlCreateTable);

        startTime = SystemClock.uptimeMillis() - startTime;
        AppLogger.writeInfo("AttendanceBoxDBHelper",
                String.format("onCreate cost %dms, ver: %d", startTime, 1));
    }

    /**
     * Left empty; SQLiteOpenHelper calls it only when a file's stored version is below the version
     * passed in getInstance, which is 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
