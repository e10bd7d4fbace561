package cn.soldalix.groups.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

public final class DbUtils {

    /**
     * 重命名表
     *
     * @param db           数据库
     * @param oldTableName 旧表名称
     * @param newTableName 新表名称
     */
    public static void renameTable(SQLiteDatabase db, String oldTableName, String newTableName) {
        // Renaming a table that does not exist does nothing, so no SQL error is raised.
        if (!checkTableExists(db, oldTableName)) {
            return;
        }
        db.execSQL(String.format("ALTER TABLE %1$s RENAME TO %2$s", oldTableName, newTableName));
    }

    /**
     * 添加字段
     *
     * @param db         数据库
     * @param tableName  表名称
     * @param columnName 字段名称
     * @param type       字段类型
     */
    public static void addColumn(SQLiteDatabase db, String tableName, String columnName, String type) {
        // Skipped when the column already appears to exist, so upgrade code can call this more
        // than once.
        if (checkColumnExists(db, tableName, columnName)) {
            return;
        }
        db.execSQL(String.format("ALTER TABLE %1$s ADD COLUMN %2$s %3$s", tableName, columnName, type));
    }

    /**
     * 检查表是否存在
     *
     * @param db    数据库
     * @param table 表名称
     * @return 如果存在表名称为 {@code table} 的表, 返回 {@code true}, 否则, 返回 {@code false}
     */
    public static boolean checkTableExists(SQLiteDatabase db, String table) {
        final Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        if (cursor == null) {
            AppLogger.reportError("DBUtil", "cursor is Null when checkTableExisted.");
            throw new RuntimeException("cursor is Null when checkTableExisted.");
        }
        // The cursor is closed before returning. A null cursor is reported and thrown, not treated
        // as a missing table.
        final boolean exists = cursor.getCount() > 0;
        AppLogger.debug("DBUtil", String.format("Check [table:%s] existed: %s", table, exists));
        cursor.close();
        return exists;
    }

    /**
     * 删除表
     *
     * @param db    数据库
     * @param table 表名称
     */
    public static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", table));
    }

    /**
     * 检查一个字段是否存在
     *
     * @param db         数据库
     * @param table      表名称
     * @param columnName 字段名称
     * @return true: 指定的字段存在, false: 指定的字段不存在
     */
    public static boolean checkColumnExists(SQLiteDatabase db, String table, String columnName) {
        // Looks the column up by name in the column list that PRAGMA table_info reports for the
        // table, so its position and the layout of the CREATE statement do not matter.
        final Cursor cursor = db.rawQuery(String.format("PRAGMA table_info(%s)", table), null);
        if (cursor == null) {
            AppLogger.reportError("DBUtil", "cursor can't be Null when addColumn.");
            throw new RuntimeException("cursor can't be Null when addColumn.");
        }
        boolean result = false;
        final int nameIndex = cursor.getColumnIndex("name");
        while (!result && nameIndex >= 0 && cursor.moveToNext()) {
            result = columnName.equalsIgnoreCase(cursor.getString(nameIndex));
        }
        AppLogger.debug("DBUtil", String.format("Check column[table:%s, name:%s] existed: %s", table, columnName, result ));
        cursor.close();
        return result;
    }

    /**
     * Returns an open cursor that the caller must close. The prefix "msg" becomes the pattern
     * "msg%".
     */
    public static Cursor queryTablesLike(SQLiteDatabase db, String tableNamePrefix) {
        return db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ?",
                new String[]{String.format("%s%%", tableNamePrefix)});
    }

    public static void createIndex(SQLiteDatabase db, String tableName, String columnName) {
        final long start = SystemClock.uptimeMillis();
        // The index is named table_column, so table msg and column time give msg_time. IF NOT
        // EXISTS makes repeated calls harmless.
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %1$s_%2$s ON %1$s(%2$s)",
                tableName, columnName));
        AppLogger.debug("DBUtil",
                String.format("createIndex %1$s_%2$s cost %3$dms", tableName, columnName,
                        SystemClock.uptimeMillis() - start));
    }
}
