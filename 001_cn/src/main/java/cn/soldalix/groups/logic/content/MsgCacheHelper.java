/*
 * Manages the message cache database: a single table at schema version 18 with an index on msgId.
 * A new file gets the full current schema from createTable in onCreate. An existing file is
 * brought forward by onUpgrade, whose steps are cumulative: every block whose threshold exceeds
 * the stored version runs, in order. New installs never run onUpgrade, so each column added there
 * must also appear in createTable. Raising the version means changing the number in both
 * getInstance and the onCreate log.
 */
package cn.soldalix.groups.logic.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DbUtils;

public class MsgCacheHelper extends SQLiteOpenHelper {

    private static volatile MsgCacheHelper INSTANCE;

    @SuppressWarnings("SameParameterValue")
    private MsgCacheHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static MsgCacheHelper getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (MsgCacheHelper.class) {
                if (INSTANCE == null) {
                    // 18 must match the highest threshold in onUpgrade and the literal logged in
                    // onCreate.
                    INSTANCE = new MsgCacheHelper(context, "MsgCacheV2.db", null, 18);
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        long startTime = SystemClock.uptimeMillis();

        // A null schema creates the table in the main database.
        createTable(db, null, "MsgCacheSearch");

        startTime = SystemClock.uptimeMillis() - startTime;
        AppLogger.writeInfo("MsgCacheDBHelper",
                String.format("onCreate cost %dms, ver: %d", startTime, 18));
    }

    /**
     * Example: a file stored at version 15 runs only the <16, <17 and <18 blocks, adding isTop,
     * topTime, topType, re, mainDisplay and parentType; a file at 17 adds just the last two.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A file older than version 2 gets the table here with the full current column list. The
        // later steps then call DbUtils.addColumn for columns that table already has, so they
        // depend on how that helper treats an existing column.
        if (oldVersion < 2) {
            createTable(db, null, "MsgCacheSearch");
        }
        if (oldVersion < 3) {
            // 新添isP字段
            DbUtils.addColumn(db, "MsgCacheSearch", "isP", "TEXT");
        }
        // The type strings carry DEFAULT 0 as in createTable, so upgraded and freshly created
        // tables declare these columns alike.
        if (oldVersion < 4) {
            // 新添readed字段
            DbUtils.addColumn(db, "MsgCacheSearch", "readed", "INTEGER DEFAULT 0");
            // 新添rc字段
            DbUtils.addColumn(db, "MsgCacheSearch", "rc", "INTEGER DEFAULT 0");
        }
        if (oldVersion < 5) {
            DbUtils.addColumn(db, "MsgCacheSearch", "gName", "TEXT");
        }
        if (oldVersion < 6) {
            DbUtils.addColumn(db, "MsgCacheSearch", "cId", "TEXT");
            DbUtils.addColumn(db, "MsgCacheSearch", "cName", "TEXT");
            DbUtils.addColumn(db, "MsgCacheSearch", "revC", "INTEGER DEFAULT 0");
            DbUtils.addColumn(db, "MsgCacheSearch", "score", "INTEGER DEFAULT 0");
            DbUtils.addColumn(db, "MsgCacheSearch", "iss", "INTEGER DEFAULT 0");
        }
        if (oldVersion < 7) {
            DbUtils.addColumn(db, "MsgCacheSearch", "bh", "TEXT");
        }
        if (oldVersion < 8) {
            DbUtils.addColumn(db, "MsgCacheSearch", "smId", "TEXT");
            DbUtils.addColumn(db, "MsgCacheSearch", "smName", "TEXT");
        }
        if (oldVersion < 9) {
            DbUtils.addColumn(db, "MsgCacheSearch", "lv", "TEXT");
        }
        if (oldVersion < 10) {
            DbUtils.addColumn(db, "MsgCacheSearch", "isc", "TEXT");
        }
        if (oldVersion < 11) {
            DbUtils.addColumn(db, "MsgCacheSearch", "mType", "TEXT");
            DbUtils.addColumn(db, "MsgCacheSearch", "mJson", "TEXT");
        }
        if (oldVersion < 12) {
            DbUtils.addColumn(db, "MsgCacheSearch", "nScore", "TEXT");
        }
        if (oldVersion < 13) {
            DbUtils.addColumn(db, "MsgCacheSearch", "cCount", "INTEGER DEFAULT 0");
            DbUtils.addColumn(db, "MsgCacheSearch", "hC", "TEXT");
        }
        if (oldVersion < 14) {
            DbUtils.addColumn(db, "MsgCacheSearch", "rcm", "TEXT");
        }
        if (oldVersion < 15) {
            DbUtils.addColumn(db, "MsgCacheSearch", "clientId", "TEXT");
        }
        if (oldVersion < 16) {
            // add isTop
            DbUtils.addColumn(db, "MsgCacheSearch", "isTop", "INTEGER DEFAULT 0");
            // add topTime
            DbUtils.addColumn(db, "MsgCacheSearch", "topTime", "TEXT");
            // add topType
            DbUtils.addColumn(db, "MsgCacheSearch", "topType", "TEXT");
        }
        if (oldVersion < 17) {
            DbUtils.addColumn(db, "MsgCacheSearch", "re", "TEXT");
        }

        // Newest step; a version 19 would add an oldVersion < 19 block after this one, with the
        // same columns added to createTable.
        if (oldVersion < 18) {
            DbUtils.addColumn(db, "MsgCacheSearch", "mainDisplay", "TEXT");
            DbUtils.addColumn(db, "MsgCacheSearch", "parentType", "TEXT");
        }
    }

    /**
     * Public and static so the same DDL can build the table elsewhere. The schema prefixes the
     * table name: schema "aux" with table "MsgCacheSearch" gives "aux.MsgCacheSearch", while null
     * gives the bare name.
     */
    public static void createTable(SQLiteDatabase db, String schema, String table) {
        // %1$s takes the optional schema prefix with its trailing dot and %2$s the table name; IF
        // NOT EXISTS leaves an existing table and its columns as they are.
        String sql = "CREATE TABLE IF NOT EXISTS %1$s%2$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"
                + "msgId TEXT NOT NULL,"
                + "pMsgId TEXT,"
                + "gNo TEXT,"
                + "type TEXT,"
                + "cTime TEXT NOT NULL,"
                + "mTime TEXT,"
                + "status TEXT,"
                + "k1 TEXT,"
                + "k2 TEXT,"
                + "k3 TEXT,"
                + "ls INTEGER,"
                + "fuId TEXT,"
                + "refId TEXT,"
                + "fun TEXT,"
                + "fua TEXT,"
                + "fcId TEXT,"
                + "content TEXT,"
                + "title TEXT,"
                + "cc INTEGER,"
                + "lc INTEGER,"
                + "ex TEXT,"
                + "nuIds TEXT,"
                + "tags TEXT,"
                + "et TEXT,"
                + "tName TEXT,"
                + "shc INTEGER DEFAULT 0,"
                + "isP TEXT ,"
                + "readed INTEGER DEFAULT 0,"
                + "rc INTEGER DEFAULT 0,"
                + "gName TEXT,"
                + "cId TEXT,"
                + "cName TEXT,"
                + "revC INTEGER DEFAULT 0,"
                + "score INTEGER DEFAULT 0,"
                + "iss INTEGER DEFAULT 0,"
                + "bh TEXT,"
                + "smId TEXT,"
                + "smName TEXT,"
                + "lv TEXT,"
                + "isc TEXT,"
                + "mType TEXT,"
                + "mJson TEXT,"
                + "nScore TEXT,"
                + "cCount INTEGER DEFAULT 0, "
                + "hC TEXT,"
                + "rcm TEXT,"
                + "clientId TEXT,"
                + "isTop INTEGER DEFAULT 0,"
                + "topTime TEXT,"
                + "topType TEXT, "
                + "re TEXT, "
                + "mainDisplay TEXT, "
                + "parentType TEXT )";
        db.execSQL(String.format(sql, schema != null ? String.format("%1$s.", schema) : "", table));

        // 创建index
        DbUtils.createIndex(db, table, "msgId");
    }
}
