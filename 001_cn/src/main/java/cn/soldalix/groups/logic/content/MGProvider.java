package cn.soldalix.groups.logic.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DbUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Content provider for the cn.soldalix.vbox authority. It serves the DBHelper database, with the
 * MsgCacheHelper database attached as MsgCache. Each operation is routed by the match code from
 * uriMatcher.
 */
public class MGProvider extends ContentProvider {

    protected static final UriMatcher uriMatcher;
    private static final String[] tableNames;

    private SQLiteDatabase database;
    private ArrayList<String> createdTables;

    static {
        // Match codes put the table in the high byte and the variant in the low byte. For example,
        // 0x1b00 >> 8 = 27 selects "Praxis" and 0x401 >> 8 = 4 selects "Message". A new base table
        // needs the next code, 0x1f00, with its name appended at index 31, or every lookup after
        // it shifts. Variant codes such as 0x1101 share their base index (17, "MsgCache"), so each
        // of those cases names its own table.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("cn.soldalix.vbox", "la", 0x00); // Login account.
        uriMatcher.addURI("cn.soldalix.vbox", "u", 0x100); // user.
        uriMatcher.addURI("cn.soldalix.vbox", "g", 0x200); // group.
        uriMatcher.addURI("cn.soldalix.vbox", "g/my_r", 0x201); // group with own relation.
        uriMatcher.addURI("cn.soldalix.vbox", "gr", 0x300); // group relation.
        uriMatcher.addURI("cn.soldalix.vbox", "m", 0x400); // Message.
        uriMatcher.addURI("cn.soldalix.vbox", "m/gno/*", 0x401); // Messages.
        uriMatcher.addURI("cn.soldalix.vbox", "m/ps", 0x402); // Latest publish status.
        uriMatcher.addURI("cn.soldalix.vbox", "m/sub", 0x403);
        uriMatcher.addURI("cn.soldalix.vbox", "atta", 0x500); // Attachment.
        uriMatcher.addURI("cn.soldalix.vbox", "iatta", 0x501); // IM Attachment.
        uriMatcher.addURI("cn.soldalix.vbox", "catta", 0x502); // Course Attachment.
        uriMatcher.addURI("cn.soldalix.vbox", "ccatta", 0x503); // CCourse Attachment.
        uriMatcher.addURI("cn.soldalix.vbox", "atta/gno/*", 0x504); // Attachments.
        uriMatcher.addURI("cn.soldalix.vbox", "r", 0x600); // Reply.
        uriMatcher.addURI("cn.soldalix.vbox", "cr", 0x601); // Course Reply.
        uriMatcher.addURI("cn.soldalix.vbox", "ccr", 0x602); // CCourse Reply.
        uriMatcher.addURI("cn.soldalix.vbox", "r/gno/*", 0x603); // Replies.
        uriMatcher.addURI("cn.soldalix.vbox", "mm", 0x700); // Message member.
        uriMatcher.addURI("cn.soldalix.vbox", "mm/gno/*", 0x701); // Message members.
        uriMatcher.addURI("cn.soldalix.vbox", "gar", 0x800); // Group Application relation.
        uriMatcher.addURI("cn.soldalix.vbox", "gar/app", 0x801); // Group Application relation with App information.
        uriMatcher.addURI("cn.soldalix.vbox", "md", 0x900); // Meta data.
        uriMatcher.addURI("cn.soldalix.vbox", "is", 0xa00); // IM session.
        // Handled only by update; insert, delete and query throw UnknownUriException for this
        // code.
        uriMatcher.addURI("cn.soldalix.vbox", "is/update_or_insert", 0xa01); // IM session. 更新或添加
        uriMatcher.addURI("cn.soldalix.vbox", "is/join_last_msg", 0xa02); // IM session. join最新消息
        uriMatcher.addURI("cn.soldalix.vbox", "is/join_last_mb", 0xa03); // IM session. join最新邮箱
        uriMatcher.addURI("cn.soldalix.vbox", "im", 0xb00); // IM Message.
        // # matches digits only, so every limit segment passed on as LIMIT is numeric.
        uriMatcher.addURI("cn.soldalix.vbox", "im/limit/#", 0xb01); // IM Message.
        uriMatcher.addURI("cn.soldalix.vbox", "im/a", 0xb02); // IM Message with attachment.
        uriMatcher.addURI("cn.soldalix.vbox", "im/a/limit/#", 0xb03); // IM Message with attachment.
        uriMatcher.addURI("cn.soldalix.vbox", "im/gno/*", 0xb04); // IM Message by g no.
        uriMatcher.addURI("cn.soldalix.vbox", "im/gno/*/limit/#", 0xb05); // IM Message by g no.
        uriMatcher.addURI("cn.soldalix.vbox", "im/gno_a/*", 0xb06); // IM Message with attachment by g no.
        uriMatcher.addURI("cn.soldalix.vbox", "im/gno_a/*/limit/#", 0xb07); // IM Message with attachment by g no.
        uriMatcher.addURI("cn.soldalix.vbox", "im/mb", 0xb08); // IM mail box.
        uriMatcher.addURI("cn.soldalix.vbox", "im/mb_a", 0xb09); // IM mail box.
        uriMatcher.addURI("cn.soldalix.vbox", "im/mb_a/limit/#", 0xb0a); // IM mail box.
        uriMatcher.addURI("cn.soldalix.vbox", "im/mb/limit/#", 0xb0b); // IM mail box.
        uriMatcher.addURI("cn.soldalix.vbox", "im/gb/*", 0xb0c); // IM gb是GroupBy的缩写
        uriMatcher.addURI("cn.soldalix.vbox", "im/live", 0xb0d); // IM 聊天室消息
        uriMatcher.addURI("cn.soldalix.vbox", "im/live/limit/#", 0xb0e); // IM 聊天室消息
        uriMatcher.addURI("cn.soldalix.vbox", "pr", 0xc00); // Praise.
        uriMatcher.addURI("cn.soldalix.vbox", "pr/gno/*", 0xc01); // Praise by g no.
        uriMatcher.addURI("cn.soldalix.vbox", "ntf", 0xd00); // Message notify.
        uriMatcher.addURI("cn.soldalix.vbox", "ntf/gno/*", 0xd01); // Message notify by g no.
        uriMatcher.addURI("cn.soldalix.vbox", "ur", 0xe00); // Unread information.
        uriMatcher.addURI("cn.soldalix.vbox", "ur/group_by_gno_and_type", 0xe01); // Unread information.
        uriMatcher.addURI("cn.soldalix.vbox", "ur/ius", 0xe02); // Unread information.
        // Handled only by update, as are 0xe02 and 0xe06.
        uriMatcher.addURI("cn.soldalix.vbox", "ur/update_or_insert", 0xe03); // Unread information.
        uriMatcher.addURI("cn.soldalix.vbox", "ur/gb/*", 0xe04); // Unread information.
        uriMatcher.addURI("cn.soldalix.vbox", "ur/group_by_subscriber_no", 0xe05); // Unread information.
        uriMatcher.addURI("cn.soldalix.vbox", "ur/update_subscriber", 0xe06); // Unread information.
        uriMatcher.addURI("cn.soldalix.vbox", "cm", 0xf00); // Course messages.
        uriMatcher.addURI("cn.soldalix.vbox", "cm/cno/*", 0xf01); // Course messages.
        uriMatcher.addURI("cn.soldalix.vbox", "ccm", 0x1000); // CCourse messages.
        uriMatcher.addURI("cn.soldalix.vbox", "ccm/cno/*", 0x1001); // CCourse messages.
        uriMatcher.addURI("cn.soldalix.vbox", "queryTableNames/*", 0x9900); // 查询数据库表名
        uriMatcher.addURI("cn.soldalix.vbox", "mc", 0x1100); // MsgCache message.
        uriMatcher.addURI("cn.soldalix.vbox", "mc/s", 0x1101); // MsgCache message Search.
        uriMatcher.addURI("cn.soldalix.vbox", "pmi", 0x1200); // 个人备忘录
        uriMatcher.addURI("cn.soldalix.vbox", "smsg", 0x1300); // 系统消息
        uriMatcher.addURI("cn.soldalix.vbox", "wmrm", 0x1400);
        uriMatcher.addURI("cn.soldalix.vbox", "mp", 0x1500);
        uriMatcher.addURI("cn.soldalix.vbox", "app", 0x1600); // 应用表
        uriMatcher.addURI("cn.soldalix.vbox", "dmi", 0x1700);
        uriMatcher.addURI("cn.soldalix.vbox", "mti", 0x1800);
        uriMatcher.addURI("cn.soldalix.vbox", "lch", 0x1900); // 孩子表
        uriMatcher.addURI("cn.soldalix.vbox", "ad", 0x1a00);
        uriMatcher.addURI("cn.soldalix.vbox", "pra", 0x1b00); // 作业
        uriMatcher.addURI("cn.soldalix.vbox", "praa", 0x1c00); // 作业答案
        uriMatcher.addURI("cn.soldalix.vbox", "onSer", 0x1d00);
        uriMatcher.addURI("cn.soldalix.vbox", "og", 0x1e00);
        // Indexed by (match code >> 8).
        tableNames = new String[]{"LoginAccount", "User", "MGroup", "GroupRelation", "Message", "Attachment",
                "Reply", "MsgMember", "GroupAppRelation", "MetaData", "IMSession", "IMMsg", "Praise", "Notify",
                "Unread", "CourseMessage", "CCourseMessage", "MsgCache", "PersonMemoInfo", "SysMsg", "WMRMsg",
                "MPosition", "App", "DMIds", "MsgTime", "Children", "AddressDate", "Praxis", "PraxisAnswer",
                "OnlineServer", "MGroupO"};
    }

    /**
     * Thrown for URIs the matcher does not know. Every CRUD method rethrows it unchanged, while
     * other runtime errors are wrapped (delete, update) or logged (query).
     */
    public static class UnknownUriException extends IllegalArgumentException {
        public UnknownUriException(String msg) {
            super(msg);
        }
    }

    /**
     * True when no result has a URI ending in -1 or a negative count. applyBatch returns, rather
     * than throws, on such failures, so callers need this check.
     */
    public static boolean isBatchSuccessful(ContentProviderResult[] results) {
        return findFailedResult(results) == null;
    }

    private static ContentProviderResult findFailedResult(ContentProviderResult[] results) {
        for (ContentProviderResult result : results) {
            if ((result.uri != null && "-1".equals(result.uri.getLastPathSegment()))
                    || result.count != null && result.count < 0) {
                return result;
            }
        }
        return null;
    }

    /**
     * Only positive answers are cached, so a table created later is found on the next check. A
     * cached name stays for the provider's lifetime, even if the table is dropped elsewhere.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        if (createdTables != null && createdTables.contains(tableName)) {
            return true;
        }
        if (DbUtils.checkTableExists(db, tableName)) {
            if (createdTables == null) {
                createdTables = new ArrayList<String>();
            }
            createdTables.add(tableName);
            return true;
        }
        return false;
    }

    /**
     * Synchronized so that concurrent first calls open and attach only one connection; later calls
     * return the cached one.
     */
    protected synchronized SQLiteDatabase getDatabase(Context context) {
        // The database is already open
        if (database != null) {
            return database;
        }
        try {
            database = DBHelper.getInstance(context).getWritableDatabase();
        }
        catch (SQLiteException e) {
            AppLogger.logError("MGProvider", "getDatabase DBHelper error", e);
            String reason = e.getMessage();
            // Any other SQLiteException propagates. A "read/write" failure deletes both database
            // files and reopens once, which discards every local row in both; a second failure
            // propagates.
            if (reason != null && reason.contains("read/write")) {
                getContext().getDatabasePath("MainV2.db").delete();
                getContext().getDatabasePath("MsgCacheV2.db").delete();
                database = DBHelper.getInstance(context).getWritableDatabase();
            } else {
                throw e;
            }
        }
        database.setLockingEnabled(true);
        SQLiteDatabase baseDb;
        try {
            baseDb = MsgCacheHelper.getInstance(context).getWritableDatabase();
        } catch (SQLiteException e) {
            AppLogger.logError("MGProvider", "getDatabase MsgCacheDBHelper error", e);
            String reason = e.getMessage();
            // Both files are removed on this path as well, so the main and cache databases are
            // always recreated together. The main connection is reopened before the cache one.
            if (reason != null && reason.contains("read/write")) {
                getContext().getDatabasePath("MainV2.db").delete();
                getContext().getDatabasePath("MsgCacheV2.db").delete();
                database = DBHelper.getInstance(context).getWritableDatabase();
                baseDb = MsgCacheHelper.getInstance(context).getWritableDatabase();
            } else {
                throw e;
            }
        }

        baseDb.setLockingEnabled(true);
        String newPath = baseDb.getPath();
        // Tables of the cache file become reachable as MsgCache.<table> on the main connection.
        // SQLite also resolves an unqualified name there when the main file has no table by that
        // name. Because the connection is cached, the attach runs once per opened connection.
        String sql  = "ATTACH " + "\"" + newPath + "\"" + " AS MsgCache";
        database.execSQL(sql);

        return database;
    }

    @Override
    public boolean onCreate() {
        AppLogger.writeInfo("MGProvider", "onCreate");
        return false;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        Context context = getContext();
        @SuppressWarnings("all")
        SQLiteDatabase db = getDatabase(context);
        final int match = uriMatcher.match(uri);
        // NO_MATCH is -1 and -1 >> 8 is still -1, so tableNames is indexed only inside matched
        // cases. An unmatched URI always reaches default first.
        final int tableId = match >> 8;
        int count = 0;
        boolean disableNotify = false;
        // A trailing "d'n" in selectionArgs switches off notification. It is stripped so it never
        // binds to a placeholder. For example, {"42","d'n"} becomes {"42"}, and a lone {"d'n"}
        // becomes null.
        if (selectionArgs != null && selectionArgs.length > 0
                && "d'n".equals(selectionArgs[selectionArgs.length - 1])) {
            disableNotify = true;
            int len = selectionArgs.length - 1;
            String tempSelectionArgs[] = null;
            if (len > 0) {
                tempSelectionArgs = new String[len];
                System.arraycopy(selectionArgs, 0, tempSelectionArgs, 0, len);
            }
            selectionArgs = tempSelectionArgs;
        }
        try {
            switch (match) {
                case 0x0:
                case 0x1a00:
                case 0x100:
                case 0x200:
                case 0x300:
                case 0x400:
                case 0x500:
                case 0x600:
                case 0x700:
                case 0x800:
                case 0x900:
                case 0xa00:
                case 0xb00:
                case 0xc00:
                case 0xd00:
                case 0xe00:
                case 0xf00:
                case 0x1000:
                case 0x1100:
                case 0x1200:
                case 0x1300:
                case 0x1400:
                case 0x1500:
                case 0x1600:
                case 0x1700:
                case 0x1800:
                case 0x1900:
                case 0x1b00: {
                    String tableName = tableNames[tableId];
                    count = db.delete(tableName, selection, selectionArgs);
                    break;
                }
                case 0x1c00: {
                    String tableName = tableNames[tableId];
                    count = db.delete(tableName, selection, selectionArgs);
                    break;
                }
                case 0x1d00: {
                    String tableName = tableNames[tableId];
                    count = db.delete(tableName, selection, selectionArgs);
                    break;
                }
                case 0x1e00: {
                    String tableName = tableNames[tableId];
                    count = db.delete(tableName, selection, selectionArgs);
                    break;
                }
                // A missing per-suffix table leaves count at 0, so no notification is sent.
                case 0x401: { // Messages
                    String tableName = MessageManager.messageSuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        count = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                case 0x403: { // Message SUB
                    count = db.delete("Message_SUB", selection, selectionArgs);
                    break;
                }
                case 0x402: { // Latest publish status.
                    count = db.delete("Message_PS", selection, selectionArgs);
                    break;
                }
                case 0x602: { // CCourse replies.
                    count = db.delete("ReplyCCourse", selection, selectionArgs);
                    break;
                }
                case 0x601: { // Course replies.
                    count = db.delete("ReplyCourse", selection, selectionArgs);
                    break;
                }
                case 0x501: { // Attachment Im.
                    count = db.delete("AttachmentIm", selection, selectionArgs);
                    break;
                }
                case 0x502: { // Attachment Course.
                    count = db.delete("AttachmentCourse", selection, selectionArgs);
                    break;
                }
                case 0x503: { // Attachment CCourse.
                    count = db.delete("AttachmentCCourse", selection, selectionArgs);
                    break;
                }
                case 0x504: { // Attachments: a group's attachments are rows of Attachment.
                    count = db.delete("Attachment", selection, selectionArgs);
                    break;
                }
                case 0x603: { // Replies
                    String tableName = MessageManager.replySuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        count = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                case 0x701: { // MsgMembers
                    String tableName = MessageManager.msgMemberSuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        count = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                // These routes match but delete nothing; count stays 0, so no notification is
                // sent.
                case 0xb04:
                case 0xf01:
                case 0x1001: {
                    // Nothing to delete.
                    break;
                }
                case 0x1101: { // MsgCacheSearch
                    count = db.delete("MsgCacheSearch", selection, selectionArgs);
                    break;
                }
                case 0xb08: { // IM mail box
                    count = db.delete("IMMailBox", selection, selectionArgs);
                    break;
                }
                case 0xb0d: { // IM live messages
                    count = db.delete("IMMsgLive", selection, selectionArgs);
                    break;
                }
                case 0xc01: {
                    String tableName = MessageManager.praiseSuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        count = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                case 0xd01: {
                    String tableName = MessageManager.notifySuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        count = db.delete(tableName, selection, selectionArgs);
                    }
                    break;
                }
                default: {
                    throw new UnknownUriException("Unknown URI: " + uri);
                }
            }
        }
        catch (UnknownUriException e) {
            throw e;
        }
        catch (RuntimeException e) {
            String msg = String.format("Delete error/uri:%s, selection:%s, selectionArgs:%s",
                                       uri, selection,
                                       selectionArgs == null ? null : Arrays.toString(selectionArgs));
            AppLogger.logError("MGProvider", msg, e);
            // The message carries the URI, selection and arguments, while the original stack trace
            // is kept so the failing frame stays visible.
            RuntimeException ret = new RuntimeException(StringUtils.concat(msg, "\n", e.getMessage()));
            ret.setStackTrace(e.getStackTrace());
            throw ret;
        }
        // Observers are notified on the exact URI passed in, and only when rows were removed.
        if (count > 0 && !disableNotify) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        final int match = uriMatcher.match(uri);
        final int tableId = match >> 8;
        long id = -1;
        boolean disableNotify = false;
        // The marker key only switches off notification. It is removed before the write so it
        // never reaches the table as a column. Its value is unboxed: if getAsBoolean yields null,
        // a NullPointerException is thrown.
        if (contentValues.containsKey("d'n")) {
            disableNotify = contentValues.getAsBoolean("d'n");
            contentValues.remove("d'n");
        }
        Uri resultUri = null;
        switch (match) {
            case 0x0:
            case 0x100:
            case 0x200:
            case 0x300:
            case 0x400:
            case 0x500:
            case 0x600:
            case 0x700:
            case 0x800:
            case 0x900:
            case 0xa00:
            case 0xb00:
            case 0xc00:
            case 0xd00:
            case 0xe00:
            case 0xf00:
            case 0x1000:
            case 0x1100:
            case 0x1200:
            case 0x1300:
            case 0x1400:
            case 0x1500:
            case 0x1600:
            case 0x1700:
            case 0x1800:
            case 0x1900:
            case 0x1a00:
            case 0x1b00:
            case 0x1c00:
            case 0x1d00:
            case 0x1e00: {
                String tableName = tableNames[tableId];
                id = db.insert(tableName, null, contentValues);
                // db.insert returns -1 on failure, giving a URI whose last segment is -1.
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            }
            case 0xb0d: {
                // IM live message
                String tableName = "IMMsgLive";
                id = db.insert(tableName, null, contentValues);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            }
            case 0xb08: {
                String tableName = "IMMailBox";
                id = db.insert(tableName, null, contentValues);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            }
            case 0x701: { // MsgMembers
                String tableName = MessageManager.msgMemberSuffix(uri.getLastPathSegment());
                if (tableName != null) {
                    // Per-suffix tables are created on first insert. When the suffix helper
                    // returns null, nothing is written and the method returns the URI with -1
                    // appended.
                    if (!tableExists(db, tableName)) {
                        DBHelper.createMsgMemberTable(db, tableName);
                    }
                    id = db.insert(tableName, null, contentValues);
                    resultUri = ContentUris.withAppendedId(uri, id);
                }
                break;
            }
            case 0x401: { // Messages
                String tableName = MessageManager.messageSuffix(uri.getLastPathSegment());
                if (tableName != null) {
                    if (!tableExists(db, tableName)) {
                        DBHelper.createMessageTable(db, tableName);
                    }
                    id = db.insert(tableName, null, contentValues);
                    resultUri = ContentUris.withAppendedId(uri, id);
                }
                break;
            }
            case 0x403: { // Message SUB
                String tableName = "Message_SUB";
                id = db.insert(tableName, null, contentValues);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            }
            case 0x402: { // Latest publish status.
                String tableName = "Message_PS";
                id = db.insert(tableName, null, contentValues);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            }
            case 0x602: { // CCourse replies.
                String tableName = "ReplyCCourse";
                id = db.insert(tableName, null, contentValues);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            }
            case 0x601: { // Course replies.
                String tableName = "ReplyCourse";
                id = db.insert(tableName, null, contentValues);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            }
            case 0x501: { // Attachment.
                String tableName = "AttachmentIm";
                id = db.insert(tableName, null, contentValues);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            }
            case 0x502: { // Attachment.
                String tableName = "AttachmentCourse";
                id = db.insert(tableName, null, contentValues);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            }
            case 0x503: { // Attachment.
                String tableName = "AttachmentCCourse";
                id = db.insert(tableName, null, contentValues);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            }
            case 0x603: { // Replies
                String tableName = MessageManager.replySuffix(uri.getLastPathSegment());
                if (tableName != null) {
                    if (!tableExists(db, tableName)) {
                        DBHelper.createReplyTable(db, tableName);
                    }
                    id = db.insert(tableName, null, contentValues);
                    resultUri = ContentUris.withAppendedId(uri, id);
                }
                break;
            }
            case 0xf01: // Course messages
            case 0x1001: // CCourse messages
            // These routes match but write nothing: id stays -1 and the returned URI ends in -1.
            case 0xb04: {
                // Do nothing.
                break;
            }
            case 0x1101: { // MsgCacheSearch
                String tableName = "MsgCacheSearch";
                id = db.insert(tableName, null, contentValues);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            }
            case 0xd01: {
                String tableName = MessageManager.notifySuffix(uri.getLastPathSegment());
                if (tableName != null) {
                    if (!tableExists(db, tableName)) {
                        DBHelper.createNotifyTable(db, tableName);
                    }
                    id = db.insert(tableName, null, contentValues);
                    resultUri = ContentUris.withAppendedId(uri, id);
                }
                break;
            }
            case 0xc01: {
                String tableName = MessageManager.praiseSuffix(uri.getLastPathSegment());
                if (tableName != null) {
                    if (!tableExists(db, tableName)) {
                        DBHelper.createMsgMemberTable(db, tableName);
                    }
                    id = db.insert(tableName, null, contentValues);
                    resultUri = ContentUris.withAppendedId(uri, id);
                }
                break;
            }
            default: {
                throw new UnknownUriException("Unknown URI: " + uri);
            }
        }

        // Row ids start at 1, so id > 0 means a row was written. Both -1 and a no-op never notify.
        if (id > 0 && !disableNotify) {
            context.getContentResolver().notifyChange(uri, null);
        }
        // When nothing was written (a no-op route, or no table name) resultUri is null and the URI
        // gets -1 appended. findFailedResult treats that as a failure, so inside applyBatch such
        // an insert rolls back the whole batch.
        return (resultUri != null) ? resultUri : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projections, String selection,
                        String[] selectionArgs, String sortOrder) {
        @SuppressWarnings("all")
        SQLiteDatabase db = getDatabase(getContext());
        final int match = uriMatcher.match(uri);
        final int tableId = match >> 8;
        Cursor cursor = null;
        SystemClock.elapsedRealtime();
        try {
            switch (match) {
                case 0x0:
                case 0x1a00:
                case 0x100:
                case 0x200:
                case 0x300:
                case 0x400:
                case 0x500:
                case 0x600:
                case 0x900:
                case 0xa00:
                case 0xb00:
                case 0xc00:
                case 0xd00:
                case 0xe00:
                case 0xf00:
                case 0x1000:
                case 0x1200:
                case 0x1300:
                case 0x1400:
                case 0x1500:
                case 0x1600:
                case 0x1700:
                case 0x1800:
                case 0x1900:
                case 0x1b00:
                case 0x1e00: {
                    String tableName = tableNames[tableId];
                    cursor = db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 0xb0d: {
                    String tableName = "IMMsgLive";
                    cursor =  db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 0xb0e: {
                    String tableName = "IMMsgLive";
                    cursor =  db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder,
                            uri.getLastPathSegment());
                    break;
                }
                case 0xe05: { // Unread information.
                    cursor = db.query("Unread",
                            projections,
                            selection,
                            selectionArgs,
                            "gno",
                            null,
                            sortOrder);
                    break;
                }
                // Groups by gno and type and keeps only groups with C_COUNT > 0. C_COUNT must be a
                // column or an alias defined in projections.
                case 0xe01: { // Unread information.
                    cursor = db.query("Unread",
                            projections,
                            selection,
                            selectionArgs,
                            "gno,type",
                            "C_COUNT>0",
                            sortOrder);
                    break;
                }
                // The GROUP BY clause comes straight from the last path segment, and sortOrder is
                // ignored on this route.
                case 0xe04: { // Unread information.
                    cursor = db.query("Unread",
                            projections,
                            selection,
                            selectionArgs,
                            uri.getLastPathSegment(), null, null);
                    break;
                }
                // The LEFT JOIN keeps every group. Relation columns are null when no relation row
                // with pId equal to its userId matches.
                case 0x201: {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables("MGroup " +
                                      "LEFT JOIN " +
                                      "GroupRelation " +
                                      "ON GroupRelation.gNo=MGroup.number " +
                                      "AND GroupRelation.pId=GroupRelation.userId " +
                                      "AND GroupRelation.userId=MGroup.userId");
                    cursor = builder.query(db, projections, selection, selectionArgs, null, null, sortOrder, null);
                    break;
                }
                // Only insert creates per-suffix tables. Reads on a missing one return null rather
                // than an error.
                case 0x401: { // Message
                    String tableName = MessageManager.messageSuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        cursor = db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder);
                    }
                    break;
                }
                case 0x402: { // Latest publish status.
                    cursor = db.query("Message_PS", projections, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 0x603: { // Replies
                    String tableName = MessageManager.replySuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        cursor = db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder);
                    }
                    break;
                }
                case 0x601: { // CourseReplies
                    cursor = db.query("ReplyCourse", projections, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 0x602: { // CCourseReplies
                    cursor = db.query("ReplyCCourse", projections, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 0x403: { // Message SUB
                    cursor = db.query("Message_SUB", projections, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 0x501: { // Attachment Im
                    cursor = db.query("AttachmentIm", projections, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 0x502: { // Attachment Course
                    cursor = db.query("AttachmentCourse", projections, selection, selectionArgs, null, null,
                            sortOrder);
                    break;
                }
                case 0x503: { // Attachment CCourse
                    cursor = db.query("AttachmentCCourse", projections, selection, selectionArgs, null, null,
                            sortOrder);
                    break;
                }
                case 0x700: {
                    String tableName = tableNames[tableId];
                    cursor = db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 0x701: { // MsgMembers
                    String tableName = MessageManager.msgMemberSuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        cursor = db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder);
                    }
                    break;
                }
                // Attachments are joined to the per-suffix message table chosen by the gno
                // segment. There is no cursor until that table exists.
                case 0x504: { // Attachments
                    String tableName = MessageManager.messageSuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                        builder.setTables("Attachment LEFT JOIN " + tableName + " ON " +
                                          "Attachment.msgId=" + tableName + ".msgId AND " +
                                          "Attachment.userId=" + tableName + ".userId");
                        cursor = builder.query(db, projections, selection, selectionArgs, null,
                                null, sortOrder);
                    }
                    break;
                }
                case 0x800: { // GroupAppRelation
                    cursor = db.query("GroupAppRelation", projections, selection, selectionArgs,
                                      null, null, sortOrder);
                    break;
                }
                case 0x801: { // Group Application relation with App information.
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables("GroupAppRelation LEFT JOIN App ON " +
                                      "App.type=GroupAppRelation.type AND " +
                                      "App.userId=GroupAppRelation.userId");
                    cursor = builder.query(db, projections, selection, selectionArgs, null, null, sortOrder, null);
                    break;
                }
                case 0x1100: { // MsgCache in SystemDB
                    cursor = db.query("MsgCache", projections, selection, selectionArgs,
                                      null, null, sortOrder);
                    break;
                }
                case 0x1101: { // MsgCache Search
                    cursor = db.query("MsgCacheSearch", projections, selection, selectionArgs,
                                      null, null, sortOrder);
                    break;
                }
                case 0xa03: {  // IM session join mailBox
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    // The ? inside this table expression comes before any ? of selection in the
                    // generated SQL. So selectionArgs[0] must be the user id, and the selection's
                    // own arguments follow it. IMMailBox is aliased as IMMsg so that projections
                    // written for the 0xa02 join work here unchanged.
                    builder.setTables("IMSession " +
                                      "LEFT JOIN " +
                                      "(SELECT msgId,cId FROM (SELECT msgId,cId FROM IMMailBox WHERE userId=? " +
                                      "ORDER BY cId,rTime ASC,_id ASC) GROUP BY cId) A " +
                                      "ON A.cId=wuId " +
                                      "LEFT JOIN IMMailBox AS IMMsg " +
                                      "ON IMMsg.msgId=A.msgId " +
                                      "AND IMMsg.userId=IMSession.userId");
                    cursor = builder.query(db, projections, selection, selectionArgs, null, null, sortOrder, null);
                    break;
                }
                case 0xa02: {  // IM session join
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    // As in 0xa03, selectionArgs[0] binds the inner userId=? and the selection's
                    // arguments start at index 1. The subquery yields one msgId per cId, which is
                    // joined to the session on wuId.
                    builder.setTables("IMSession " +
                                      "LEFT JOIN " +
                                      "(SELECT msgId,cId FROM (SELECT msgId,cId FROM IMMsg WHERE userId=? " +
                                      "ORDER BY cId,rTime ASC,_id ASC) GROUP BY cId) A " +
                                      "ON A.cId=wuId " +
                                      "LEFT JOIN IMMsg " +
                                      "ON IMMsg.msgId=A.msgId " +
                                      "AND IMMsg.userId=IMSession.userId");
                    cursor = builder.query(db, projections, selection, selectionArgs, null, null, sortOrder, null);
                    break;
                }
                case 0xb0b: {
                    String tableName = "IMMailBox";
                    cursor =  db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder,
                            uri.getLastPathSegment());
                    break;
                }
                case 0xb08: {
                    String tableName = "IMMailBox";
                    cursor =  db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 0xb02:
                case 0xb03:
                case 0xb06:
                case 0xb07:
                case 0xb09:
                case 0xb0a: {
                    String gNo = null;
                    String limit = null;
                    if (match != 0xb02 && match != 0xb09) {
                        List<String> segments = uri.getPathSegments();
                        int size = segments.size();
                        if (match == 0xb03) { // [im/a/limit/#]
                            limit = segments.get(size - 1);
                        } else if (match == 0xb06) { // [im/gno_a/*]
                            gNo = segments.get(size - 1);
                        } else if (match == 0xb0a) { // [im/mb_a/limit/#]
                            limit = segments.get(size - 1);
                        } else { // [im/gno_a/*/limit/#]
                            // For im/gno_a/12/limit/20 the segments are [im, gno_a, 12, limit,
                            // 20]: size 5, gNo at index 2, limit at index 4.
                            gNo = segments.get(size - 3);
                            limit = segments.get(size - 1);
                        }
                    }
                    if (gNo != null) {
                        // Queries by group number return no cursor.
                        break;
                    }
                    // Mailbox routes read IMMailBox. Both sources are aliased as IMMsg, and
                    // AttachmentIm as Attachment, so one projection fits all six list routes.
                    String fromTable = (match == 0xb09 || match == 0xb0a) ? "IMMailBox" : "IMMsg";
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables(String.format("%1$s AS IMMsg LEFT JOIN " +
                                                            "AttachmentIm AS Attachment ON " +
                                                            "Attachment.msgId=IMMsg.msgId AND " +
                                                            "Attachment.userId=IMMsg.userId", fromTable));
                    // A null limit adds no LIMIT clause.
                    cursor = builder.query(db, projections, selection, selectionArgs, null,
                            null, sortOrder, limit);
                    break;
                }
                case 0xb01: { // [im/limit/#]
                    cursor =  db.query("IMMsg", projections, selection, selectionArgs, null, null,
                                       sortOrder, uri.getLastPathSegment());
                    break;
                }
                // Groups by the last path segment; unlike 0xe04, sortOrder is applied.
                case 0xb0c: { // [im/gb/*]
                    cursor =  db.query("IMMsg", projections, selection, selectionArgs,
                                       uri.getLastPathSegment(), null, sortOrder);
                    break;
                }
                case 0xb04:
                case 0xb05: { // [im/gno/*] , [im/gno/*/limit/#]
                    List<String> segments = uri.getPathSegments();
                    int size = segments.size();
                    final String gNo;
                    if (match == 0xb05) { // [im/gno/*/limit/#]
                        final String limit = segments.get(size - 1);
                        gNo = segments.get(size - 3);
                    } else { // [im/gno/*]
                        gNo = segments.get(size - 1);
                    }
                    break;
                }
                case 0x9900: {
                    cursor = DbUtils.queryTablesLike(db, uri.getLastPathSegment());
                    break;
                }
                case 0xf01: // Course messages
                case 0x1001: { // CCourse messages
                    uri.getLastPathSegment();
                    break;
                }
                case 0xd01: {
                    String tableName = MessageManager.notifySuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        cursor = db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder);
                    }
                    break;
                }
                case 0xc01: {
                    String tableName = MessageManager.praiseSuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        cursor = db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder);
                    }
                    break;
                }
                case 0x1d00: {
                    cursor = db.query(tableNames[tableId], projections, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                case 0x1c00: {
                    cursor = db.query(tableNames[tableId], projections, selection, selectionArgs, null, null, sortOrder);
                    break;
                }
                default: {
                    throw new UnknownUriException("Unknown URI: " + uri);
                }
            }
        } catch (UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            AppLogger.logError("MGProvider", String.format("Query error/uri:%s, selection:%s" +
                            ", selectionArgs:%s",
                    uri, selection,
                    selectionArgs == null ? null : Arrays.toString(selectionArgs)),
                    e);
        }
        // Null is also returned for a null or missing per-suffix table and for the gno and course
        // routes, which build no query.
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        Context context = getContext();
        @SuppressWarnings("all")
        SQLiteDatabase db = getDatabase(context);
        final int match = uriMatcher.match(uri);
        final int tableId = match >> 8;
        int result = 0;
        boolean disableNotify = false;
        // Same marker rule as insert: the key is stripped before the update, and a null value from
        // getAsBoolean throws on unboxing.
        if (contentValues.containsKey("d'n")) {
            disableNotify = contentValues.getAsBoolean("d'n");
            contentValues.remove("d'n");
        }
        try {
            switch (match) {
                case 0x0:
                case 0x100:
                case 0x1a00:
                case 0x200:
                case 0x300:
                case 0x400:
                case 0x500:
                case 0x600:
                case 0x700:
                case 0x800:
                case 0x900:
                case 0xa00:
                case 0xb00:
                case 0xc00:
                case 0xd00:
                case 0xe00:
                case 0x1300:
                case 0x1400:
                case 0x1500:
                case 0x1600:
                case 0x1700:
                case 0x1800:
                case 0x1900:
                case 0x1b00:
                case 0x1c00:
                case 0x1d00:
                case 0x1e00:
                case 0x1100: { // MsgCache in SystemDB
                    String tableName = tableNames[tableId];
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0xb08: { //"IMMailBox";
                    String tableName = "IMMailBox";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0xb0d: { //"IMMsgLive";
                    String tableName = "IMMsgLive";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0x1101: {
                    String tableName = "MsgCacheSearch";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0x402: {
                    String tableName = "Message_PS";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0xa01: { // IM session 更新或添加
                    // Only mTime is updated when a session matches; all other incoming columns are
                    // ignored on that path.
                    ContentValues values = new ContentValues(1);
                    values.put("mTime", contentValues.getAsLong("mTime"));//更新这个时间
                    result = db.update("IMSession", values, selection, selectionArgs);
                    // With no matching session, the full values plus cTime = mTime go through
                    // insert(). The marker key was already removed, so that insert notifies on its
                    // own URI. result stays 0, so this update URI signals no change.
                    if (result < 1) {
                        // No session updated: insert it with the same creation time
                        contentValues.put("cTime", contentValues.getAsLong("mTime"));
                        insert(BoxContract.Is.CONTENT_URI, contentValues);
                    }
                    break;
                }
                case 0xe03: { // Unread information.
                    String tableName = "Unread";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    if (result < 1) {
                        // Upsert: the fallback insert notifies on its own URI, and result stays 0
                        // here.
                        insert(BoxContract.Ur.CONTENT_URI, contentValues);
                    }
                    break;
                }
                case 0xe06: {
                    String tableName = "Unread";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0x1200: {
                    String tableName = tableNames[tableId];
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    if (result < 1) {
                        //更新没有成功，则添加
                        long resultId = db.insert(tableNames[tableId], null, contentValues);
                        // Unlike the other upserts, a successful fallback insert sets result to 1,
                        // so the caller and the notification below see one changed row.
                        if (resultId > 0) {
                            result = 1;
                        }
                    }
                    break;
                }
                case 0x401: {
                    // A missing per-suffix table leaves result at 0; only insert creates these
                    // tables.
                    String tableName = MessageManager.messageSuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        result = db.update(tableName, contentValues, selection, selectionArgs);
                    }
                    break;
                }
                case 0x403: { // Message SUB
                    String tableName = "Message_SUB";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0x701: {
                    String tableName = MessageManager.msgMemberSuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        result = db.update(tableName, contentValues, selection, selectionArgs);
                    }
                    break;
                }
                case 0xd01: {
                    String tableName = MessageManager.notifySuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        result = db.update(tableName, contentValues, selection, selectionArgs);
                    }
                    break;
                }
                case 0xc01: {
                    String tableName = MessageManager.praiseSuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        result = db.update(tableName, contentValues, selection, selectionArgs);
                    }
                    break;
                }
                case 0x501: { // Attachment
                    String tableName = "AttachmentIm";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0x502: { // Attachment
                    String tableName = "AttachmentCourse";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0x503: { // Attachment
                    String tableName = "AttachmentCCourse";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0x601: { // CourseReplies
                    String tableName = "ReplyCourse";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0x602: { // CCourseReplies
                    String tableName = "ReplyCCourse";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                case 0x603: { // Replies
                    String tableName = MessageManager.replySuffix(uri.getLastPathSegment());
                    if (tableName != null && tableExists(db, tableName)) {
                        result = db.update(tableName, contentValues, selection, selectionArgs);
                    }
                    break;
                }
                case 0xe02: { // Unread information.
                    String tableName = "Unread";
                    result = db.update(tableName, contentValues, selection, selectionArgs);
                    break;
                }
                // These routes match but change nothing; result stays 0.
                case 0xb04:
                case 0xf01:
                case 0x1001: {
                    // Nothing to update.
                    break;
                }
                default:
                    throw new UnknownUriException("Unknown URI: " + uri);
            }
        } catch (UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            String msg = String.format("Update error/uri:%s, selection:%s, selectionArgs:%s",
                                       uri, selection,
                                       selectionArgs == null ? null : Arrays.toString(selectionArgs));
            AppLogger.logError("MGProvider", msg, e);
            RuntimeException ret = new RuntimeException(StringUtils.concat(msg, "\n", e.getMessage()));
            ret.setStackTrace(e.getStackTrace());
            throw ret;
        }
        if (result > 0 && !disableNotify) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @NonNull
    @Override
    public synchronized ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase(getContext());
        ContentProviderResult[] results;
        SystemClock.uptimeMillis();

        try {
            // Each operation calls back into this provider's insert, update or delete, which use
            // the same cached connection, so all of them join this transaction. The method is
            // synchronized so that two batches never interleave on that connection.
            db.beginTransaction();
            //noinspection all
            results = super.applyBatch(operations);

            // Returning here skips setTransactionSuccessful, so endTransaction in the finally
            // block rolls back every operation of the batch, including the ones that succeeded. No
            // exception is thrown; the caller learns of the rollback only by checking the results,
            // for example with isBatchSuccessful.
            final ContentProviderResult failedResult = findFailedResult(results);
            if (failedResult != null) {
                AppLogger.logWarning("MGProviderBatch", "applyBatch failed cause result.uri" +
                                ".endsWith" + "(-1):" + (failedResult.uri != null &&
                        "-1".equals(failedResult.uri.getLastPathSegment())) + ", result.count<0:" +
                                (failedResult.count != null && failedResult.count < 0)
                );
                return results;
            } else {
                db.setTransactionSuccessful();
            }
        } catch (OperationApplicationException e) {
            AppLogger.logError("MGProviderBatch", "applyBatch error.", e);
            throw e;
        } finally {
            db.endTransaction();
        }

        return results;
    }
}
