/*
 * Opens a version-1 SQLite database of bracelet message rows (message id, cId, content, sync
 * state, timestamp) through a lazily built shared instance; BraceletBoxProvider obtains its
 * writable handle here.
 */
package cn.soldalix.groups.logic.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import cn.soldalix.groups.utils.AppLogger;

public class BraceletBoxHelper extends SQLiteOpenHelper {

    /**
     * Volatile so that the unlocked null check in getInstance never sees a half-built helper.
     */
    private static volatile BraceletBoxHelper INSTANCE;

    @SuppressWarnings("SameParameterValue")
    private BraceletBoxHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static BraceletBoxHelper getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (BraceletBoxHelper.class) {
                if (INSTANCE == null) {
                    // BraceletBoxProvider.getDatabase deletes a file by this same name when
                    // opening fails, so the two names must stay identical.
                    INSTANCE = new BraceletBoxHelper(context, "box_bracelet.db", null, 1);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Runs on the first open of a file that has no stored version; IF NOT EXISTS leaves an already
     * existing table as it is instead of raising an error.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        long startTime = SystemClock.uptimeMillis();

        String sqlCreateTable = "CREATE TABLE IF NOT EXISTS BRACELET_IM(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "msgId TEXT," +
                "cId TEXT," +
                "content TEXT," +
                "syncState TEXT," +
                "timestamp TEXT" +
                ")";
        db.execSQL(sqlCreateTable);

        startTime = SystemClock.uptimeMillis() - startTime;
        AppLogger.writeInfo("BraceletBoxDBHelper",
                String.format("onCreate cost %dms, ver: %d", startTime, 1));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
