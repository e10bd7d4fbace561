/*
 * Creates and migrates the app's on-device SQLite database "MainV2.db" through one lazily created
 * SQLiteOpenHelper. Static helpers each issue a CREATE TABLE IF NOT EXISTS statement, and several
 * are templates that take a table name, so one column list serves a family of tables such as the
 * attachment, reply, message and IM message copies. onCreate calls these helpers to build the full
 * current schema on a fresh install. onUpgrade runs every version block above the stored version,
 * in ascending order, adding tables and columns, rewriting rows or dropping data. The update*Rows,
 * clear* and getMessageTableNames helpers share one loop: they take each table name that
 * DbUtils.queryTablesLike returns for a name fragment and act on it; a fresh install never runs
 * onUpgrade, so a new column reaches new users only through the create helper's column list.
 */
package cn.soldalix.groups.logic.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DbUtils;

import java.util.ArrayList;

/**
 * 数据库帮助器<br/>
 */
public class DBHelper extends SQLiteOpenHelper {

    /** 数据库版本号 */
    private static final int DB_VERSION = 123;


    /**
     * Private, so instances come only from getInstance. The version passed through is DB_VERSION,
     * which SQLiteOpenHelper compares with the stored version to choose between onCreate and
     * onUpgrade when the database is first opened.
     */
    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    /**
     * 数据库帮助器的单例模式
     *
     * @param context 上下文
     * @return 帮助器
     */
    public static DBHelper getInstance(Context context) {
        // Double-checked locking: the unsynchronized test skips the lock once the helper exists,
        // and the second test inside the lock stops two threads that both saw null from building
        // two helpers; sInstance is volatile, so the published reference is fully constructed.
        if (sInstance == null) {
            synchronized (DBHelper.class) {
                if (sInstance == null) {
                    // Only the first caller's context is used; later calls get this same helper
                    // whatever context they pass. The file name and version are fixed here, so
                    // raising DB_VERSION is what makes onUpgrade run on devices holding an older
                    // file.
                    sInstance = new DBHelper(context, "MainV2.db", null, DB_VERSION);
                }
            }
        }
        return sInstance;
    }

    /**
     * Name of the table built by createAddressDateTable, both from onCreate and from the version
     * 62 upgrade block.
     */
    private static final String TABLE_NAME_ADDR_DATE = "AddressDate";

    /**
     * rId, userId, aId and mId are NOT NULL, so an insert that omits any of them fails; the
     * status, address and time columns are optional text.
     */
    private static void createAddressDateTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_ADDR_DATE +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "rId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
                "aId TEXT NOT NULL," +
                "mId TEXT NOT NULL," +
                "status TEXT," +
                "address TEXT," +
                "sT TEXT," +
                "eT TEXT)");
    }

    /**
     * Template: %1$s receives the table name, so the same column list builds Attachment,
     * AttachmentIm, AttachmentCourse and AttachmentCCourse. userId is the only required column and
     * wTime, defaulting to 0, is the only column with a default.
     */
    public static void createAttachmentTable(SQLiteDatabase db, String name) {
        // 附件表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "aId TEXT," +
                "msgId TEXT," +
                "type TEXT," +
                "cTime TEXT," +
                "lUri TEXT," +
                "rUri TEXT," +
                "name TEXT," +
                "size TEXT," +
                "status TEXT," +
                "ls INTEGER," +
                "dr INTEGER," +
                "mTime TEXT," +
                "hasO TEXT," +
                "rm TEXT," +
                "ex TEXT," +
                "wTime INTEGER DEFAULT 0," +
                "desc TEXT)", name));

    }

    /**
     * Adds a column to every table name DbUtils.queryTablesLike returns for "Attachment", so one
     * call extends the whole attachment family, e.g. ("desc","TEXT") in the version 85 block. The
     * type string is passed through verbatim and may carry a default such as "INTEGER DEFAULT 0".
     * A null cursor leaves every table untouched, and the cursor is closed after the loop.
     */
    public static void updateAttachmentRows(SQLiteDatabase db, String column, String type) {
        Cursor cursor = DbUtils.queryTablesLike(db, "Attachment");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Column 0 of each cursor row is read as the table name.
                    DbUtils.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }
    }

    /**
     * Name of the App table; several upgrade blocks add columns through this constant instead of a
     * literal.
     */
    private static final String TABLE_NAME_APP = "App";

    /**
     * appId and userId are both required, and version 100 keeps only one row per (appId,userId)
     * pair. isF has no declared type but defaults to 1, the same default the version 79 block uses
     * when it adds isF as INTEGER DEFAULT 1.
     */
    private static void createAppTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_APP +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "appId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
                "sort INTEGER," +
                "status TEXT," +
                "type TEXT," +
                "name TEXT," +
                "lt INTEGER," +
                "logo TEXT," +
                "npIc TEXT," +
                "mnIc TEXT," +
                "mpIc TEXT," +
                "url TEXT," +
                "isF DEFAULT 1," +
                "pId TEXT," +
                "json TEXT," +
                "desc TEXT," +
                "info TEXT," +
                "title TEXT," +
                "qUrl TEXT," +
                "rUrl TEXT)");
    }

    /**
     * Template used for CCourseMessage. It has the same columns as createIMMTable plus ia and
     * tScore, both defaulting to 0. Once the table exists, msgId is passed to DbUtils.createIndex
     * for it.
     */
    public static void createCCourseMessageTable(SQLiteDatabase db, String name) {
        // 消息表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "msgId TEXT NOT NULL," +
                "type INTEGER DEFAULT 0," +
                "fuId TEXT," +
                "fun TEXT," +
                "content TEXT," +
                "status TEXT," +
                "cTime TEXT," +
                "mTime TEXT," +
                "gId TEXT," +
                "name TEXT," +
                "sN TEXT," +
                "gradeId TEXT," +
                "suId TEXT," +
                "vId TEXT," +
                "cId TEXT," +
                "score INTEGER," +
                "lC INTEGER DEFAULT 0," +
                "coC INTEGER DEFAULT 0," +
                "revC INTEGER DEFAULT 0," +
                "repC INTEGER DEFAULT 0," +
                "isc INTEGER DEFAULT 0," +
                "iss INTEGER DEFAULT 0," +
                "isl INTEGER DEFAULT 0," +
                "ia INTEGER DEFAULT 0," +
                "tScore INTEGER DEFAULT 0)", name));
        // 创建索引
        DbUtils.createIndex(db, name, "msgId");
    }

    /**
     * Same loop as updateAttachmentRows, over the names returned for "MGroup". The version 109 to
     * 120 blocks use it for the is* flags and nId, columns that createMGroupTable lists for both
     * MGroup and MGroupO.
     */
    public static void updateMGroupRows(SQLiteDatabase db, String column, String type) {
        Cursor cursor = DbUtils.queryTablesLike(db, "MGroup");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DbUtils.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }
    }

    /**
     * Name of the Children table; the version 67 block adds bthD, age, sex, isStay and idCard
     * through this constant.
     */
    private static final String TABLE_NAME_CHILDREN = "Children";

    /**
     * chId and userId are required. age, sex and isStay default to 0, so rows inserted without
     * them read 0 rather than NULL.
     */
    private static void createChildrenTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CHILDREN +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		        "chId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
		        "type TEXT," +
                "name TEXT," +
                "mobile TEXT," +
                "avatar TEXT," +
                "status TEXT," +
                "cTime TEXT," +
                "lTime TEXT," +
                "bthD TEXT," +
                "age INTEGER DEFAULT 0," +
                "sex INTEGER DEFAULT 0," +
                "isStay INTEGER DEFAULT 0," +
                "idCard TEXT)");
    }

    /**
     * Template used for CourseMessage. Unlike the message template, type here is INTEGER DEFAULT
     * 0, and the counters lC, coC, revC, repC and the flags isc, iss, isl all default to 0. msgId
     * is then passed to DbUtils.createIndex.
     */
    public static void createIMMTable(SQLiteDatabase db, String name) {
        // 消息表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "msgId TEXT NOT NULL," +
                "type INTEGER DEFAULT 0," +
                "fuId TEXT," +
                "fun TEXT," +
                "content TEXT," +
                "status TEXT," +
                "cTime TEXT," +
                "mTime TEXT," +
                "gId TEXT," +
                "name TEXT," +
                "sN TEXT," +
                "gradeId TEXT," +
                "suId TEXT," +
                "vId TEXT," +
                "cId TEXT," +
                "score INTEGER," +
                "lC INTEGER DEFAULT 0," +
                "coC INTEGER DEFAULT 0," +
                "revC INTEGER DEFAULT 0," +
                "repC INTEGER DEFAULT 0," +
                "isc INTEGER DEFAULT 0," +
                "iss INTEGER DEFAULT 0," +
                "isl INTEGER DEFAULT 0)", name));
        // 创建索引
        DbUtils.createIndex(db, name, "msgId");

    }

    /**
     * Adds a column to each table returned for "IMM". The version 76 and 98 blocks use it for ex,
     * mJson and bh, which are columns createIMMsgTable lists for IMMsg, IMMailBox and IMMsgLive.
     */
    public static void updateIMMRows(SQLiteDatabase db, String column, String type) {
        Cursor cursor = DbUtils.queryTablesLike(db, "IMM");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DbUtils.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }
    }

    /**
     * Name of the DMIds table, created in onCreate and in the version 53 block.
     */
    private static final String TABLE_NAME_DM_IDS = "DMIds";

    /**
     * msgId and userId are required; gNo is optional.
     */
    private static void createDMIdsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_DM_IDS +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "msgId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
                "gNo TEXT)");
    }

    /**
     * Template used for GroupAppRelation, with aId, gId and userId required. Version 28 drops and
     * rebuilds the table with this helper, which discards its rows, and version 100 keeps one row
     * per (aId,userId).
     */
    private static void createGroupAppRelationTable(SQLiteDatabase db, String name) {
        // 集体应用与群的关系表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aId TEXT NOT NULL," + // 应用ID(a就是app的缩写)
                "gId TEXT NOT NULL," + // 集体ID
                "userId TEXT NOT NULL," + // 当前账号ID
                "sort INTEGER," + // 排序号
                "status TEXT," + // 状态
                "dm INTEGER," +
                "hc TEXT," +
                "ds INTEGER," + // 数据状态
                "type TEXT," +
                "name TEXT," + // 应用名称
                "ct TEXT," + // 创建时间
                "lt TEXT," + // 修改时间
                "logo TEXT," + // 应用图标
        "npIc TEXT," +
                "mnIc TEXT," +
        "mpIc TEXT," +
        "rcm TEXT," +
        "iAd INTEGER DEFAULT 0)", name));
    }

    /**
     * Adds a column to every table returned for "Message". Many blocks pair it with
     * updateNotifyRows because Notify is built from the same message template through
     * createNotifyTable.
     */
    public static void updateMessageRows(SQLiteDatabase db, String column, String type) {
        Cursor cursor = DbUtils.queryTablesLike(db, "Message");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DbUtils.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }
    }

    /**
     * Name of the MsgTime table, created in onCreate and in the version 54 block.
     */
    private static final String TABLE_NAME_MSG_TIME = "MsgTime";

    /**
     * timeId, msgId and userId are required; timestamp defaults to 0, while cT, mT and time stay
     * free text.
     */
    private static void createMsgTimeTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_MSG_TIME +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timeId TEXT NOT NULL," +
                "msgId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
                "type TEXT," +
                "title TEXT," +
                "time TEXT," +
                "timestamp INTEGER DEFAULT 0," +
                "cT TEXT," +
                "status TEXT," +
                "mT TEXT)");
    }

    /**
     * Template used for GroupRelation, where userId, rId, pId and gNo are required. Columns such
     * as mobile, studentNo, job, py, cJson, uJson and qrcode are also added to existing installs
     * by upgrade blocks 39 to 118, with the same types listed here.
     */
    private static void createGroupRelationTable(SQLiteDatabase db, String name) {
        // 群成员关系表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		        "userId TEXT NOT NULL," +
                "rId TEXT NOT NULL," +
                "pId TEXT NOT NULL," +
                "gNo TEXT NOT NULL," +
                "status TEXT," +
                "ds INTEGER," +
                "name TEXT," +
                "avatar TEXT," +
                "type TEXT," +
                "cTime TEXT," +
                "lTime TEXT," +
                "userType TEXT," +
                "birth TEXT," +
                "parentId TEXT," +
		        "mobile TEXT," +
		        "studentNo TEXT," +
		        "age INTEGER DEFAULT 0," +
		        "sex INTEGER DEFAULT 0," +
		        "isStay INTEGER DEFAULT 0," +
		        "idCard TEXT," +
		        "job TEXT," +
                "heH INTEGER DEFAULT 0," +
                "wh INTEGER DEFAULT 0," +
                "shS INTEGER DEFAULT 0," +
                "py TEXT," +
                "cJson TEXT," +
		        "iHteacher TEXT,uJson TEXT,qrcode TEXT)", name));
    }

    /**
     * Adds a column to every table returned for "Notify". Notify shares the message column list,
     * so callers usually add the same column through updateMessageRows as well.
     */
    public static void updateNotifyRows(SQLiteDatabase db, String column, String type) {
        Cursor cursor = DbUtils.queryTablesLike(db, "Notify");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DbUtils.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }
    }

    /**
     * The table name is a literal here, not a constant; oId and userId are required. The table is
     * created both in onCreate and in the version 78 block.
     */
    private static void createOnlineServerTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS OnlineServer" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "oId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
                "name TEXT," +
                "avatar TEXT," +
                "type TEXT," +
                "status TEXT," +
                "mobile TEXT," +
                "cTime TEXT," +
                "lTime TEXT)");
    }

    /**
     * Template used for MGroup and MGroupO in onCreate, and on upgrade for OGroup (version 108)
     * and MGroupO (version 110). userId, gId and number are required; number is the column the
     * version 35 block matches against Unread.gno. Version 100 keeps one row per (gId,userId).
     */
    private static void createMGroupTable(SQLiteDatabase db, String name) {
        // 群信息表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		        "userId TEXT NOT NULL," +
                "gId TEXT NOT NULL," +
                "number TEXT NOT NULL," +
                "name TEXT," +
                "py TEXT," +
                "type TEXT," +
                "oType TEXT," +
		        "desc TEXT," +
                "count INTEGER," +
                "status TEXT," +
                "cTime TEXT," +
                "lTime TEXT," +
		        "ds INTEGER," +
                "campus TEXT," +
                "year TEXT," +
                "logo TEXT," +
                "sN TEXT," +
                "title TEXT," +
                "time TEXT," +
                "sort INTEGER DEFAULT 0," +
                "pId TEXT," +
		        "ex TEXT," +
                "identify TEXT," +
                "qCode TEXT," +
                "vType TEXT," +
                "isTop INTEGER," +
                "isOpen INTEGER," +
                "isChat INTEGER," +
                "isNew INTEGER," +
                "isReview INTEGER," +
                "isInvite INTEGER," +
                "isAddressList INTEGER," +
                "isAudit INTEGER," +
                "isOver INTEGER," +
                "isMN INTEGER," +
                "nId TEXT," +
                "elective TEXT)", name));

    }

    /**
     * Adds a column to every table returned for "Reply". Version 41 uses it for nuIds, which
     * createReplyTable lists for Reply, ReplyCourse and ReplyCCourse.
     */
    public static void updateReplyRows(SQLiteDatabase db, String column, String type) {
        Cursor cursor = DbUtils.queryTablesLike(db, "Reply");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DbUtils.addColumn(db, cursor.getString(0), column, type);
                }
            }
            cursor.close();
        }
    }

    // 个人备忘信息表
    private static final String TABLE_NAME_PERSON_MEMO_INFO = "PersonMemoInfo";
    /**
     * personId and userId are required and name is optional; the table is created in onCreate and
     * in the version 48 block.
     */
    private static void createPersonMemoInfoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PERSON_MEMO_INFO +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "personId TEXT NOT NULL," +
                "name TEXT," +
                "userId TEXT NOT NULL)");
    }

    // 消息表
    public static void createIMMsgTable(SQLiteDatabase db, String name) {
        // Template used for IMMsg, IMMailBox and IMMsgLive, with userId and msgId required. ls and
        // ss are INTEGER and every other field is TEXT. Version 23 drops IMMsg and rebuilds it
        // with this helper, which discards its rows.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		        "userId TEXT NOT NULL," +
                "msgId TEXT NOT NULL," +
		        "refId TEXT," +
                "cId TEXT," +
                "sId TEXT," +
                "ls INTEGER," +
                "ss INTEGER," +
                "status TEXT," +
                "lTime TEXT," +
                "rTime TEXT," +
                "mType TEXT," +
                "fuId TEXT," +
                "fut TEXT," +
                "fun TEXT," +
                "fua TEXT," + // 发送方头像
                "fcId TEXT," +
                "type TEXT," +
                "content TEXT," +
		        "nuIds TEXT," +
                "sType TEXT," +
                "gno TEXT," +
                "ex TEXT," +
                "mJson TEXT," +
                "bh TEXT)", name));
        // 创建索引
        DbUtils.createIndex(db, name, "msgId");
        // rTime is passed to DbUtils.createIndex in addition to msgId, so IM message tables get
        // two index requests where the other templates make one.
        DbUtils.createIndex(db, name, "rTime");
    }

    /**
     * Copies one column's value into another across every row of each table returned for "Message"
     * by building "UPDATE <table> SET column = columnc". Both arguments are spliced in as
     * identifiers, so columnc names a column, not a value: ("nScore","score") yields "UPDATE
     * Message SET nScore = score". A table lacking either column makes execSQL throw SQLException.
     */
    public static void updateMessageScores(SQLiteDatabase db, String column, String columnc) {
        Cursor cursor = DbUtils.queryTablesLike(db, "Message");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The statement has no WHERE clause, so every row in the table is rewritten.
                    String s = " UPDATE "+ cursor.getString(0)+" SET "+ column +" = "+columnc;
                    db.execSQL(s);
                }
            }
            cursor.close();
        }
    }

	// 位置分享
    private static final String TABLE_NAME_POSITION = "MPosition";
    /**
     * userId is the only required column. range reaches older installs through the version 105
     * block, which adds it through TABLE_NAME_POSITION.
     */
    public static void createMPositionTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_POSITION + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "msgId TEXT," +
                "pId TEXT," +
                "status TEXT," +
                "name TEXT," +
                "lon TEXT," +
                "lat TEXT," +
                "pType TEXT," +
                "cTime TEXT," +
                "range TEXT)");
    }
    /**
     * 会话表
     */
    public static void createIMSessionTable(SQLiteDatabase db, String name) {
        // Template used for IMSession. UNIQUE(wuId,type,userId) allows one row per combination of
        // those three values, and a plain insert that repeats a combination fails. The version 24
        // block copies existing sessions into a table built by this helper.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		        "userId TEXT NOT NULL," +
                "status TEXT," +
                "wuId TEXT NOT NULL," +
                "wuType TEXT," +
                "type TEXT," +
                "title TEXT," +
                "wuName TEXT," +
                "wuAvatar TEXT," +
                "count INTEGER," +
                "rsId TEXT," +
                "nmId TEXT," +
                "nmc TEXT," +
                "draft TEXT," +
                "cTime INTEGER," +
                "mTime INTEGER," +
                "gNo TEXT," +
		        "UNIQUE(wuId,type,userId))", name));
    }

    /**
     * Name of the PraxisAnswer table, created in onCreate and in the version 71 block.
     */
    private static final String TABLE_NAME_PRAXIS_ANSWER = "PraxisAnswer";


    /**
     * msgId and userId are required; pId and content are optional.
     */
    private static void createPraxisAnswerTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PRAXIS_ANSWER +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "msgId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
                "pId TEXT," +
                "content TEXT)");
    }
    /**
     * Template used for Message, Message_PS and Message_SUB, and through createNotifyTable for
     * Notify. cTime is NOT NULL here in addition to userId and msgId. The counters shc, readed,
     * rc, revC, iss, cCount and isTop default to 0. Version 100 keeps one row per (msgId,userId)
     * in each table returned for "Message".
     */
    public static void createMessageTable(SQLiteDatabase db, String name) {
        // 消息表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		        "userId TEXT NOT NULL," +
                "msgId TEXT NOT NULL," +
                "pMsgId TEXT," +
                "gNo TEXT," +
                "type TEXT," +
                "cTime TEXT NOT NULL," +
                "mTime TEXT," +
                "status TEXT," +
                "ls INTEGER," +
                "fuId TEXT," +
                "refId TEXT," +
                "fun TEXT," +
                "fua TEXT," + // 发送方头像
                "fcId TEXT," +
                "content TEXT," +
                "title TEXT," +
                "cc INTEGER," +
                "lc INTEGER," +
		        "ex TEXT," +
                "nuIds TEXT," +
                "tags TEXT," +
                "et TEXT," +
                "tName TEXT," +
                "shc INTEGER DEFAULT 0," +
                "isP TEXT," +
                "readed INTEGER DEFAULT 0," +
                "rc INTEGER DEFAULT 0," +
                "gName TEXT," +
                "cId TEXT," +
                "cName TEXT," +
                "revC INTEGER DEFAULT 0," +
                "iss INTEGER DEFAULT 0," +
                "bh TEXT," +
                "smId TEXT," +
                "smName TEXT," +
                "lv TEXT," +
                "isc TEXT," +
                "mType TEXT," +
                "mJson TEXT," +
                "nScore TEXT," +
                "cCount INTEGER DEFAULT 0," +
		        "hC TEXT," +
                "rcm TEXT," +
                "clientId TEXT," +
                "isTop INTEGER DEFAULT 0," +
                "topTime TEXT," +
                "topType TEXT," +
                "re TEXT," +
		        "mainDisplay TEXT," +
		        "parentType TEXT " +
		        ")", name));

        // 创建索引
        DbUtils.createIndex(db, name, "msgId");
    }
    /**
     * qId, userId and cId are required. fromU, TYPE and DIFF are added to existing installs by the
     * version 81 block, and cName by the version 88 block.
     */
    private static void createPraxisTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Praxis" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "qId TEXT NOT NULL," +
                "userId TEXT NOT NULL," +
                "cId TEXT NOT NULL," +
                "status TEXT," +
                "content TEXT," +
                "fromU TEXT," +
                "TYPE TEXT," +
                "DIFF TEXT," +
                "cName TEXT)");
    }
    /**
     * Template used for MetaData, with userId, mId and cId required. On older installs the version
     * 57 block adds ds and sets it to 0 on every existing row.
     */
    private static void createMetaDataTable(SQLiteDatabase db, String name) {
        // 元数据表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "mId TEXT NOT NULL," +
		        "mT TEXT," +
		        "ex TEXT," +
		        "ds INTEGER," +
		        "cId TEXT NOT NULL," +
                "status TEXT," +
                "key TEXT," +
                "obj TEXT," +
                "cTime TEXT," +
                "lTime TEXT)", name));
    }

    /**
     * The table name is a literal, and msgId is passed to DbUtils.createIndex under that same
     * literal. The table is created in onCreate and in the version 49 block.
     */
    public static void createSysMsgTable(SQLiteDatabase db) {
        // 系统通知
		db.execSQL("CREATE TABLE IF NOT EXISTS SysMsg" +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		        "userId TEXT NOT NULL," +
				"msgId TEXT NOT NULL," +
				"title TEXT," +
				"content TEXT," +
		        "ex TEXT," +
		        "gNO TEXT," +
				"status TEXT," +
		        "iAction TEXT," +
				"sTime TEXT," +
				"eTime TEXT," +
				"cTime TEXT," +
				"modifyTime TEXT)");

        // 创建索引
        DbUtils.createIndex(db, "SysMsg", "msgId");
    }

	/**
	 * Template shared by MsgMember and Praise, which is why blocks 38, 111 and 115 add each new
	 * column to both tables. pr and fw default to 0. Versions 100 and 112 delete duplicate Praise
	 * rows by (mId,userId), keeping the lowest _id.
	 */
	public static void createMsgMemberTable(SQLiteDatabase db, String name) {
        // 消息接收人
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "mId TEXT NOT NULL," +
		        "msgId TEXT," +
		        "refId TEXT," +
                "muId TEXT," +
                "name TEXT," +
                "avatar TEXT," +
                "status TEXT," +
                "pr INTEGER DEFAULT 0," +
                "fw INTEGER DEFAULT 0," +
		        "cTime TEXT," +
		        "mTime TEXT," +
		        "type TEXT," +
		        "uType TEXT," +
		        "value TEXT," +
		        "gN TEXT)"
		        , name));
    }

    /**
     * userId and msgId are required. lv is added to older installs by the version 60 block, and
     * version 35 deletes rows with type "_qn" whose gno matches the number of an MGroup row with
     * type "6" or "7".
     */
    public static void createUnreadTable(SQLiteDatabase db) {
        // 未读消息表
        db.execSQL("CREATE TABLE IF NOT EXISTS Unread" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "msgId TEXT NOT NULL," +
                "refId TEXT," +
                "type TEXT," +
                "et TEXT," +
                "st INTEGER," +
                "gno TEXT," +
                "e1 TEXT," +
                "e2 TEXT," +
                "lv TEXT)");
    }

    /**
     * Notify reuses the message column list unchanged, so it gets the same columns, the same msgId
     * index request and the same NOT NULL cTime as the message tables.
     */
    public static void createNotifyTable(SQLiteDatabase db, String name) {
        createMessageTable(db, name);
    }

    /**
     * ts is added to older installs by the version 61 block. Version 80 deletes rows whose msgId
     * matches the pattern EntityBase.toLikePattern builds from "-".
     */
    public static void createWMRMsgTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS WMRMsg" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "msgId TEXT," +
                "gNo TEXT," +
                "ts INTEGER)");
    }

    /**
     * Template used for Reply, ReplyCourse and ReplyCCourse, with userId and rId required. ls is
     * the INTEGER column that the version 33 block fills where it is NULL.
     */
    public static void createReplyTable(SQLiteDatabase db, String name) {
        // 评论表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "rId TEXT NOT NULL," +
        "mId TEXT," +
        "gNo TEXT," +
        "fuId TEXT," +
        "fun TEXT," +
        "fua TEXT," + // 发送方头像
        "content TEXT," +
        "cTime TEXT," +
        "mTime TEXT," +
        "ls INTEGER," +
        "status TEXT," +
        "refId TEXT," +
        "fcId TEXT," +
        "tuId TEXT," +
		        "tuName TEXT," +
		        "tuAvatar TEXT," +
                "nuIds TEXT)", name));
    }

    /**
     * Drops every table returned for "IMMsg"; a null or empty cursor drops nothing.
     */
    public static void clearIMMsgs(SQLiteDatabase db) {
        Cursor cursor = DbUtils.queryTablesLike(db, "IMMsg");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DbUtils.dropTable(db, cursor.getString(0));
                }
            }
            cursor.close();
        }
    }

    /**
     * Drops every table returned for "Message". The version 19 block calls it after dropping the
     * fixed-name tables and before onCreate rebuilds the schema.
     */
    public static void clearMessages(SQLiteDatabase db) {
        Cursor cursor = DbUtils.queryTablesLike(db, "Message");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DbUtils.dropTable(db, cursor.getString(0));
                }
            }
            cursor.close();
        }
    }

    /**
     * Collects the names returned for "Message" in cursor order. It returns null, not an empty
     * list, when the cursor is null or has no rows, because the list is only created once at least
     * one name exists; callers therefore check for null as well as isEmpty.
     */
    public static ArrayList<String> getMessageTableNames(SQLiteDatabase db) {
        Cursor cursor = DbUtils.queryTablesLike(db, "Message");
        ArrayList<String> messageTables = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                messageTables = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    messageTables.add(cursor.getString(0));
                }
            }
            cursor.close();
        }
        return messageTables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Uptime is used so that a wall-clock change during creation does not skew the logged
        // cost.
        long start = SystemClock.uptimeMillis();
        // accountName is required and userId is optional. pasv, color, pColor, fColor and tColor
        // reach older installs through the version 91, 119 and 121 blocks.
        db.execSQL("CREATE TABLE IF NOT EXISTS LoginAccount" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT," +
                "accountName TEXT NOT NULL," +
                "autoLogin INTEGER," +
                "password TEXT," +
                "token TEXT," +
                "lastLoginTime INTEGER," +
                "csv TEXT," +
                "fsv TEXT," +
                "bsv TEXT," +
                "sId TEXT," +
                "pasv TEXT," +
                "color TEXT," +
		        "pColor TEXT," +
		        "fColor TEXT," +
		        "tColor TEXT )");
        // userId is the only required column, and no upgrade block changes this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS User" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId TEXT NOT NULL," +
                "type TEXT," +
                "name TEXT," +
                "mobile TEXT," +
                "phone TEXT," +
                "email TEXT," +
                "qq TEXT," +
                "avatar TEXT," +
                "status TEXT," +
                "accountType INTEGER," +
                "sId TEXT," +
                "llTime INTEGER," +
                "loTime INTEGER)");
        // None of these tables references another, so the order of the create calls has no effect
        // on the result.
        createMGroupTable(db, "MGroup");
        createGroupRelationTable(db, "GroupRelation");
        createMessageTable(db, "Message");
        createAttachmentTable(db, "Attachment");
        createReplyTable(db, "Reply");
        createMsgMemberTable(db, "MsgMember");
        createGroupAppRelationTable(db, "GroupAppRelation");
        createMetaDataTable(db, "MetaData");
        createIMSessionTable(db, "IMSession");
        createIMMsgTable(db, "IMMsg");
        // Message_PS, and Message_SUB below, reuse the Message column list under other names.
        createMessageTable(db, "Message_PS");
        // Praise is built from the MsgMember column list.
        createMsgMemberTable(db, "Praise");
        createNotifyTable(db, "Notify");
        createUnreadTable(db);
        // AttachmentIm and AttachmentCourse are further copies of the attachment schema, and
        // AttachmentCCourse follows below.
        createAttachmentTable(db, "AttachmentIm");
        createAttachmentTable(db, "AttachmentCourse");
        createIMMTable(db, "CourseMessage");
        createReplyTable(db, "ReplyCourse");
        createCCourseMessageTable(db, "CCourseMessage");
        createAttachmentTable(db, "AttachmentCCourse");
        createReplyTable(db, "ReplyCCourse");
        createMessageTable(db, "Message_SUB");
        createPersonMemoInfoTable(db);
        createSysMsgTable(db);
        createWMRMsgTable(db);
        createAppTable(db);
		createMPositionTable(db);
        createDMIdsTable(db);
        createMsgTimeTable(db);
        // IMMailBox, and IMMsgLive below, reuse the IMMsg column list.
        createIMMsgTable(db, "IMMailBox");
        createChildrenTable(db);
        createAddressDateTable(db);
        createPraxisTable(db);
        createPraxisAnswerTable(db);
        createIMMsgTable(db, "IMMsgLive");
        createOnlineServerTable(db);
        // MGroupO reuses the group schema. OGroup is not created here because the version 110
        // block drops it.
        createMGroupTable(db, "MGroupO");
        long end = SystemClock.uptimeMillis();
        // Logs the elapsed milliseconds and DB_VERSION, e.g. "onCreate cost 42ms, ver: 123". The
        // same line is written when the version 19 upgrade block calls onCreate.
        AppLogger.writeInfo(TAG, String.format("onCreate cost %dms, ver: %d", end - start, DB_VERSION));
    }

    /**
     * Each block is guarded by oldVersion < N and never by newVersion, so one call runs every
     * block above the stored version in ascending order: from oldVersion 60 it skips every block
     * up to 60 and runs 61 through 123, so later blocks can rely on what earlier ones made. A new
     * block needs DB_VERSION raised to at least its N, otherwise devices already at DB_VERSION
     * never run it. SQLiteOpenHelper runs this inside a transaction, so an exception rolls the
     * whole upgrade back.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 到18版本，删除所有
        // 19
        if (oldVersion < 19) {
            // Below version 19 these tables lose all their rows. clearMessages then removes the
            // remaining tables returned for "Message", and onCreate rebuilds the full current
            // schema. The blocks after this one still run, and their CREATE TABLE IF NOT EXISTS
            // calls leave the rebuilt tables as they are.
            DbUtils.dropTable(db, "MGroup");
            DbUtils.dropTable(db, "GroupRelation");
            DbUtils.dropTable(db, "Message");
            DbUtils.dropTable(db, "Attachment");
            DbUtils.dropTable(db, "Reply");
            DbUtils.dropTable(db, "MsgMember");
            DBHelper.clearMessages(db);
            DbUtils.dropTable(db, "GroupAppRelation");
            DbUtils.dropTable(db, "MetaData");
            DbUtils.dropTable(db, "IMSession");
            DbUtils.dropTable(db, "Praise");
            DbUtils.dropTable(db, "Message_PS");
            onCreate(db);
        }
        // 20
        if (oldVersion < 20) {
            createAttachmentTable(db, "AttachmentIm");
        }
        // 23
        if (oldVersion < 23) {
            // IMMsg and every other table returned for "IMMsg" are dropped, and then IMMsg alone
            // is rebuilt empty; recreating it before clearIMMsgs would get the new table dropped
            // again.
            DbUtils.dropTable(db, "IMMsg");
            clearIMMsgs(db);
            createIMMsgTable(db, "IMMsg");
        }
        // 24
        if (oldVersion < 24) {
            // Moves IMSession onto the current template, including its UNIQUE constraint, by
            // copying, dropping and renaming. INSERT ... SELECT * maps columns by position, so the
            // old table must have the same columns in the same order. Rows that repeat a
            // (wuId,type,userId) triple make the INSERT fail because it has no conflict clause.
            createIMSessionTable(db, "TmpTable");
            db.execSQL("INSERT INTO TmpTable SELECT * FROM IMSession");
            DbUtils.dropTable(db, "IMSession");
            // The rename comes after the drop because the target name must be free.
            DbUtils.renameTable(db, "TmpTable", "IMSession");
        }
        if (oldVersion < 25) {
            createIMMTable(db, "CourseMessage");
            createAttachmentTable(db, "AttachmentCourse");
        }
        // 26
        if (oldVersion < 26) {
            // Adds ex to each attachment table returned for "Attachment".
            updateAttachmentRows(db, "ex", "TEXT");
        }
        // 27
        if (oldVersion < 27) {
            createReplyTable(db, "ReplyCourse");
        }
        // 28
        if (oldVersion < 28) {
            DbUtils.dropTable(db, "GroupAppRelation");
            createGroupAppRelationTable(db, "GroupAppRelation");
        }
        // 29
        if (oldVersion < 29) {
            DbUtils.addColumn(db, "MGroup", "sN", "TEXT");
        }
        // 32
        if (oldVersion < 32) {
            // tName and shc go to both the message and the Notify families. For shc the DEFAULT 0
            // also fills rows that already exist, because SQLite applies an added column's default
            // to existing rows.
            updateMessageRows(db, "tName", "TEXT");
            updateNotifyRows(db, "tName", "TEXT");

            updateMessageRows(db, "shc", "INTEGER DEFAULT 0");
            updateNotifyRows(db, "shc", "INTEGER DEFAULT 0");
        }
        // 33
        if (oldVersion < 33) {
            // 为本地状态为空的评论设置本地状态
            ContentValues values = new ContentValues(1);
            // Fills the local status ls for replies that have none: rows whose fuId equals the
            // account userId get -15.
            values.put("ls", -15);
            db.update("Reply", values, "fuId=userId AND ls IS NULL", null);

            // put replaces the -15 in the same ContentValues, so the second update writes -11 to
            // the null rows whose fuId differs. A row whose fuId is NULL matches neither
            // condition, because comparisons with NULL are never true, so its ls stays NULL.
            values.put("ls", -11);
            db.update("Reply", values, "fuId!=userId AND ls IS NULL", null);
        }
        // 34
        if (oldVersion < 34) {
            updateAttachmentRows(db, "wTime", "INTEGER DEFAULT 0");
            createCCourseMessageTable(db, "CCourseMessage");
            createAttachmentTable(db, "AttachmentCCourse");
            createReplyTable(db, "ReplyCCourse");
        }
        // 35
        if (oldVersion < 35) {
            // Arguments bind in order: type is "_qn", and gno must be a number of an MGroup row
            // whose type is "6" or "7".
            db.delete("Unread", "type=? AND gno IN (SELECT number FROM MGroup WHERE type IN (?,?))",
                    new String[] { "_qn", "6", "7" });
        }
        // 37
        if (oldVersion < 37) {
            DbUtils.addColumn(db, "MGroup", "title", "TEXT");
            DbUtils.addColumn(db, "MGroup", "time", "TEXT");
        }
        // 38
        if (oldVersion < 38) {
            DbUtils.addColumn(db, "MsgMember", "type", "TEXT");
            DbUtils.addColumn(db, "MsgMember", "uType", "TEXT");

            DbUtils.addColumn(db, "Praise", "type", "TEXT");
            DbUtils.addColumn(db, "Praise", "uType", "TEXT");

        }
        // 39
        if (oldVersion < 39) {
            DbUtils.addColumn(db, "GroupRelation", "mobile", "TEXT");
        }
        // 40
        if (oldVersion < 40) {
            updateMessageRows(db, "isP", "TEXT");
        }
        // 41
        if (oldVersion < 41) {
            updateReplyRows(db, "nuIds", "TEXT");
        }
        // 42
        if (oldVersion < 42) {
            updateMessageRows(db, "readed", "INTEGER DEFAULT 0");
            updateNotifyRows(db, "readed", "INTEGER DEFAULT 0");

            updateMessageRows(db, "rc", "INTEGER DEFAULT 0");
            updateNotifyRows(db, "rc", "INTEGER DEFAULT 0");
        }
        // 43
        if (oldVersion < 43) {
            createMessageTable(db, "Message_SUB");
        }
        // 44
        if (oldVersion < 44) {
            updateMessageRows(db, "gName", "TEXT");
            updateNotifyRows(db, "gName", "TEXT");
        }
        // 46
        if (oldVersion < 46) {
            updateMessageRows(db, "cId", "TEXT");
            updateNotifyRows(db, "cId", "TEXT");

            updateMessageRows(db, "cName", "TEXT");
            updateNotifyRows(db, "cName", "TEXT");

            updateMessageRows(db, "revC", "INTEGER DEFAULT 0");
            updateNotifyRows(db, "revC", "INTEGER DEFAULT 0");

            updateMessageRows(db, "score", "INTEGER DEFAULT 0");
            updateNotifyRows(db, "score", "INTEGER DEFAULT 0");

            updateMessageRows(db, "iss", "INTEGER DEFAULT 0");
            updateNotifyRows(db, "iss", "INTEGER DEFAULT 0");

            updateNotifyRows(db, "isP", "TEXT");

            updateMessageRows(db, "bh", "TEXT");
            updateNotifyRows(db, "bh", "TEXT");
        }
        // 47
        if (oldVersion < 47) {
            updateMessageRows(db, "smId", "TEXT");
            updateNotifyRows(db, "smId", "TEXT");

            updateMessageRows(db, "smName", "TEXT");
            updateNotifyRows(db, "smName", "TEXT");
        }
        // 48
        if (oldVersion < 48) {
            createPersonMemoInfoTable(db);
        }
        // 49
        if (oldVersion < 49) {
            createSysMsgTable(db);
        }
        // 50
        if (oldVersion < 50) {
            createWMRMsgTable(db);
        }
        // 51
        if (oldVersion < 51) {
			createMPositionTable(db);
        }
        // 52
        if (oldVersion < 52) {
            createAppTable(db);
        }
        // 53
        if (oldVersion < 53) {
            createDMIdsTable(db);
        }
        // 54
        if (oldVersion < 54) {
            createMsgTimeTable(db);
        }
        // 55
        if (oldVersion < 55) {
            DbUtils.addColumn(db, "GroupRelation", "studentNo", "TEXT");
        }
        // 56
        if (oldVersion < 56) {
            createIMMsgTable(db, "IMMailBox");
        }
        // 57
        if (oldVersion < 57) {
            DbUtils.addColumn(db, "MGroup", "ds", "INTEGER");
            // Sets ds on every existing row once the column exists. The value is bound as the
            // string "0", which the INTEGER column stores as 0 under SQLite type affinity.
            db.execSQL("UPDATE MGroup SET ds=?",
                    new Object[] { String.valueOf(0) });

            DbUtils.addColumn(db, "GroupRelation", "ds", "INTEGER");
            db.execSQL("UPDATE GroupRelation SET ds=?",
                    new Object[] { String.valueOf(0) });

            DbUtils.addColumn(db, "GroupAppRelation", "ds", "INTEGER");
            db.execSQL("UPDATE GroupAppRelation SET ds=?",
                    new Object[] { String.valueOf(0) });

            DbUtils.addColumn(db, "MetaData", "ds", "INTEGER");
            db.execSQL("UPDATE MetaData SET ds=?",
                    new Object[] { String.valueOf(0) });
        }
        // 59
        if (oldVersion < 59) {
            createChildrenTable(db);
        }
        // 60
        if (oldVersion < 60) {
            updateMessageRows(db, "lv", "TEXT");
            updateNotifyRows(db, "lv", "TEXT");
            // Unread is a single fixed table, so DbUtils.addColumn is called directly instead of a
            // name-pattern loop.
            DbUtils.addColumn(db, "Unread", "lv", "TEXT");
        }
        // 61
        if (oldVersion < 61) {
            DbUtils.addColumn(db, "WMRMsg", "ts", "INTEGER");
        }
        // 62
        if (oldVersion < 62) {
            createAddressDateTable(db);
        }
        // 63
        if (oldVersion < 63) {
            // TABLE_NAME_APP names the same App table that createAppTable builds.
            DbUtils.addColumn(db, TABLE_NAME_APP, "url", "TEXT");
        }
        // 64
        if (oldVersion < 64) {
            // The default gives every existing group sort 0.
            DbUtils.addColumn(db, "MGroup", "sort", "INTEGER DEFAULT 0");
        }
        // 65
        if (oldVersion < 65) {
            updateMessageRows(db, "isc", "TEXT");
        }
        // 66
        if (oldVersion < 66) {
            DbUtils.addColumn(db, "MGroup", "pId", "TEXT");
        }
        // 67
        if (oldVersion < 67) {
            DbUtils.addColumn(db, "GroupRelation", "age", "INTEGER DEFAULT 0");
            DbUtils.addColumn(db, "GroupRelation", "sex", "INTEGER DEFAULT 0");
            DbUtils.addColumn(db, "GroupRelation", "isStay", "INTEGER DEFAULT 0");
            DbUtils.addColumn(db, "GroupRelation", "idCard", "TEXT");

            DbUtils.addColumn(db, TABLE_NAME_CHILDREN, "bthD", "TEXT");
            DbUtils.addColumn(db, TABLE_NAME_CHILDREN, "age", "INTEGER DEFAULT 0");
            DbUtils.addColumn(db, TABLE_NAME_CHILDREN, "sex", "INTEGER DEFAULT 0");
            DbUtils.addColumn(db, TABLE_NAME_CHILDREN, "isStay", "INTEGER DEFAULT 0");
            DbUtils.addColumn(db, TABLE_NAME_CHILDREN, "idCard", "TEXT");
        }
        // 68
        if (oldVersion < 68) {
            DbUtils.addColumn(db, "GroupRelation", "job", "TEXT");
        }
        // 69
        if (oldVersion < 69) {
            updateMessageRows(db, "mType", "TEXT");
            updateMessageRows(db, "mJson", "TEXT");
        }
        // 70
        if (oldVersion < 70) {
            createPraxisTable(db);
        }
        // 71
        if (oldVersion < 71) {
            createPraxisAnswerTable(db);
        }
        // 72
        if (oldVersion < 72) {
            DbUtils.addColumn(db, "MGroup", "ex", "TEXT");
        }
        // 73
        if (oldVersion < 73) {
            createIMMsgTable(db, "IMMsgLive");
        }
        // 74
        if (oldVersion < 74) {
            DbUtils.addColumn(db, "MGroup", "identify", "TEXT");
        }
        // 75
        if (oldVersion < 75) {
            DbUtils.addColumn(db, "GroupRelation", "heH", "INTEGER DEFAULT 0");
            DbUtils.addColumn(db, "GroupRelation", "wh", "INTEGER DEFAULT 0");
            DbUtils.addColumn(db, "GroupRelation", "shS", "INTEGER DEFAULT 0");
        }
        // 76
        if (oldVersion < 76) {
            updateIMMRows(db, "ex", "TEXT");
            updateIMMRows(db, "mJson", "TEXT");
        }
        // 78
        if (oldVersion < 78) {
            DbUtils.addColumn(db, "MGroup", "oType", "TEXT");
            createOnlineServerTable(db);
        }
        // 79
        if (oldVersion < 79) {
            // Existing App rows read 1 here, the same default createAppTable gives the column.
            DbUtils.addColumn(db, TABLE_NAME_APP, "isF", "INTEGER DEFAULT 1");
        }
        // 80
        if (oldVersion < 80) {
            // Deletes WMRMsg rows whose msgId matches the LIKE pattern EntityBase.toLikePattern
            // builds from "-". The pattern is bound as an argument.
            db.delete("WMRMsg", "msgId LIKE ?", new String[]{ EntityBase.toLikePattern("-") });
        }
        // 81
        if (oldVersion < 81) {
            DbUtils.addColumn(db, "Praxis", "fromU", "TEXT");
            DbUtils.addColumn(db, "Praxis", "TYPE", "TEXT");
            DbUtils.addColumn(db, "Praxis", "DIFF", "TEXT");
        }
        // 82
        if (oldVersion < 82) {
            updateMessageRows(db, "nScore", "TEXT");
            // Order matters: nScore must exist in every message table before updateMessageScores
            // copies score into it.
            updateMessageScores(db, "nScore", "score");
        }
        // 83
        if (oldVersion < 83) {
            // cCount defaults to 0, so existing message rows read 0 rather than NULL.
            updateMessageRows(db, "cCount", "INTEGER DEFAULT 0");
            updateMessageRows(db, "hC", "TEXT");
        }
        // 85
        if (oldVersion < 85) {
            updateAttachmentRows(db, "desc", "TEXT");
            // 将类型为 1071 的消息的更新时间置 0
            ArrayList<String> tables = getMessageTableNames(db);
            // getMessageTableNames can return null, so both checks guard the loop.
            if (tables != null && !tables.isEmpty()) {
                ContentValues vs = new ContentValues(1);
                vs.put("mTime", 0);
                for (String name : tables) {
                    // Only rows whose type is "1071" get mTime 0 here; version 112 later resets
                    // mTime on every row.
                    db.update(name, vs, "type=?", new String[] { "1071" });
                }
            }
        }
        // 86
        if (oldVersion < 86) {
            // GroupRelation gains py here; createGroupRelationTable already lists it for new
            // installs.
            DbUtils.addColumn(db, "GroupRelation", "py", "TEXT");
        }
        // 87
        if (oldVersion < 87) {
            DbUtils.addColumn(db, "GroupAppRelation", "rcm", "TEXT");
            updateMessageRows(db, "rcm", "TEXT");
        }
        // 88
        if (oldVersion < 88) {
            DbUtils.addColumn(db, "Praxis", "cName", "TEXT");
        }
        // 89
        if (oldVersion < 89) {
            DbUtils.addColumn(db, "MGroup", "qCode", "TEXT");
        }
        // 90
        if (oldVersion < 90) {
            DbUtils.addColumn(db, "GroupRelation", "cJson", "TEXT");
        }
        // 91
        if (oldVersion < 91) {
            // Adds pasv to LoginAccount for installs created before version 91.
            DbUtils.addColumn(db, "LoginAccount", "pasv", "TEXT");
        }
        // 92
        if (oldVersion < 92) {
            DbUtils.addColumn(db, TABLE_NAME_APP, "pId", "TEXT");
        }
        // 93
        if (oldVersion < 93) {
            updateMessageRows(db, "clientId", "TEXT");
        }
        // 94
        if (oldVersion < 94) {
            DbUtils.addColumn(db, "GroupRelation", "iHteacher", "TEXT");
        }
        // 95
        if (oldVersion < 95) {
            DbUtils.addColumn(db, TABLE_NAME_APP, "json", "TEXT");
        }
        // 96
        if (oldVersion < 96) {
            ArrayList<String> tables = getMessageTableNames(db);
            if (tables != null && !tables.isEmpty()) {
                for (String name : tables) {
                    // Deletes every row whose type is "1005" from each table name returned.
                    db.delete(name, "type=?", new String[]{"1005"});
                }
            }
        }
        // 97
        if (oldVersion < 97) {
            DbUtils.addColumn(db, TABLE_NAME_APP, "desc", "TEXT");
        }
        // 98
        if (oldVersion < 98) {
            updateIMMRows(db, "bh", "TEXT");
        }
        // 99
        if (oldVersion < 99) {
            // Sets password to the empty string on every LoginAccount row; no other column
            // changes.
            db.execSQL("UPDATE LoginAccount SET password=''");
        }
        // 100
        if (oldVersion < 100) {

            // Praise
            db.execSQL("DELETE FROM Praise WHERE _id NOT IN (SELECT MIN(_id) FROM Praise GROUP BY mId,userId)");

            // MGroup
            db.execSQL("DELETE FROM MGroup WHERE _id NOT IN (SELECT MIN(_id) FROM MGroup GROUP BY gId,userId)");

            // GroupAppRelation
            db.execSQL("DELETE FROM GroupAppRelation WHERE _id NOT IN (SELECT MIN(_id) FROM GroupAppRelation GROUP BY aId,userId)");

            // App
            db.execSQL("DELETE FROM App WHERE _id NOT IN (SELECT MIN(_id) FROM App GROUP BY appId,userId)");

            // Message
            Cursor cursor = DbUtils.queryTablesLike(db, "Message");
            // The fixed tables above and every table returned for "Message" keep only the smallest
            // _id per key group (msgId,userId here). For example, three rows with _id 3, 7 and 9
            // that share a key leave only 3. Rows with NULL in a key column are grouped together,
            // because GROUP BY treats NULLs as equal.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // %1$s is used twice so that the outer DELETE and its subquery name the
                        // same table.
                        db.execSQL(String.format("DELETE FROM %1$s WHERE _id NOT IN (SELECT MIN(_id) FROM %1$s GROUP BY msgId,userId)", cursor.getString(0)));
                    }
                }
                cursor.close();
            }
        }
        // 101
        if (oldVersion < 101) {
            // isTop defaults to 0 while topTime and topType stay NULL on existing rows.
            updateMessageRows(db, "isTop", "INTEGER DEFAULT 0");
            updateMessageRows(db, "topTime", "TEXT");
            updateMessageRows(db, "topType", "TEXT");
        }
        // 102
        if (oldVersion < 102) {
            DbUtils.addColumn(db, TABLE_NAME_APP, "info", "TEXT");
        }
        // 103
        if (oldVersion < 103) {
            DbUtils.addColumn(db, "GroupRelation", "uJson", "TEXT");
        }
        // 104
        if (oldVersion < 104) {
            DbUtils.addColumn(db, "MGroup", "vType", "TEXT");
        }
        // 105
        if (oldVersion < 105) {
            DbUtils.addColumn(db, TABLE_NAME_POSITION, "range", "TEXT");
        }
        // 106
        if (oldVersion < 106) {
            DbUtils.addColumn(db, TABLE_NAME_APP, "title", "TEXT");
        }
        // 107
        if (oldVersion < 107) {
            DbUtils.addColumn(db, TABLE_NAME_APP, "qUrl", "TEXT");
            DbUtils.addColumn(db, TABLE_NAME_APP, "rUrl", "TEXT");
        }
        // 108
        if (oldVersion < 108) {
            // OGroup lives only until the version 110 block drops it; an upgrade starting below
            // 108 creates it and drops it in the same pass.
            createMGroupTable(db, "OGroup");
        }
        // 109
        if (oldVersion < 109) {
            // The default fills existing group rows with isTop 0; the later flags have no default
            // and start as NULL.
            updateMGroupRows(db, "isTop", "INTEGER DEFAULT 0");
        }
        // 110
        if (oldVersion < 110) {
            updateMGroupRows(db, "isChat", "INTEGER");
            updateMGroupRows(db, "isNew", "INTEGER");
            updateMGroupRows(db, "isReview", "INTEGER");
            updateMGroupRows(db, "isInvite", "INTEGER");
            updateMGroupRows(db, "isAddressList", "INTEGER");
            updateMGroupRows(db, "isOpen", "INTEGER");
            updateMGroupRows(db, "isAudit", "INTEGER");
            // After the flags are added, OGroup is dropped and MGroupO is created from the current
            // template, which already lists those flags.
            DbUtils.dropTable(db, "OGroup");
            createMGroupTable(db, "MGroupO");

        }
        // 111
        if (oldVersion < 111) {
            DbUtils.addColumn(db, "MsgMember", "value", "TEXT");
            DbUtils.addColumn(db, "Praise", "value", "TEXT");
        }
        // 112
        if (oldVersion < 112) {
            // 去除重复的数据
            db.execSQL("DELETE FROM Praise WHERE _id NOT IN (SELECT MIN(_id) FROM Praise GROUP BY mId,userId)");
            // Repeats the version 100 Praise dedupe, then resets mTime to 0 on every row of every
            // message table.
            ArrayList<String> tables = getMessageTableNames(db);
            if (tables != null && !tables.isEmpty()) {
                ContentValues vs = new ContentValues(1);
                vs.put("mTime", 0);
                for (String name : tables) {
                    // A null where clause with null arguments makes the update apply to every row.
                    db.update(name, vs, null, null);
                }
            }
        }
        // 113
        if (oldVersion < 113) {
            updateMGroupRows(db, "isOver", "INTEGER");
        }
        // 114
        if (oldVersion < 114) {
            updateMessageRows(db, "re", "TEXT");

        }
        // 115
        if (oldVersion < 115) {
            DbUtils.addColumn(db, "MsgMember", "gN", "TEXT");
            DbUtils.addColumn(db, "Praise", "gN", "TEXT");
        }
        // 116
        if (oldVersion < 116) {
            updateMGroupRows(db, "isMN", "INTEGER");
        }
        // 117
        if (oldVersion < 117) {
            updateMessageRows(db, "mainDisplay", "TEXT");
            updateMessageRows(db, "parentType", "TEXT");
        }
        // 118
        if (oldVersion < 118) {
            DbUtils.addColumn(db, "GroupRelation", "qrcode", "TEXT");
        }
        // 119
        if (oldVersion < 119) {
            // 色调
            DbUtils.addColumn(db, "LoginAccount", "color", "TEXT");
            // color, fColor and pColor are added here; tColor follows in the version 121 block.
            DbUtils.addColumn(db, "LoginAccount", "fColor", "TEXT");
            DbUtils.addColumn(db, "LoginAccount", "pColor", "TEXT");
        }
        // 120
        if (oldVersion < 120) {
            updateMGroupRows(db, "nId", "TEXT");
        }
        // 121
        if (oldVersion < 121) {
            DbUtils.addColumn(db, "LoginAccount", "tColor", "TEXT");
        }
        // 122
        if (oldVersion < 122) {
            DbUtils.addColumn(db, "GroupAppRelation", "iAd", "INTEGER DEFAULT 0");
        }
        // 123
        if (oldVersion < 123) {
            // This highest threshold equals DB_VERSION, 123; a further block needs DB_VERSION
            // raised with it.
            DbUtils.addColumn(db, "MGroup", "elective", "TEXT");
        }
    }

    /**
     * Used only by the log line at the end of onCreate.
     */
    private static final String TAG = "DBHelper";
    /**
     * Holds the singleton. It is written once, under the class lock in getInstance, and read
     * without the lock on the fast path.
     */
    private static volatile DBHelper sInstance;
}
