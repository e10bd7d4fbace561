/*
 * Exposes one SQLite table, ATTENDANCE_RECORD, through Android's ContentProvider interface, with a
 * single registered URI pattern. Insert, query, update and delete each match the URI, run the
 * corresponding SQLiteDatabase call, notify observers when rows changed, and log the request. The
 * database is opened lazily by getDatabase on the first call and cached in a field that every
 * method shares. applyBatch runs the default per-operation dispatch inside one transaction and
 * commits only when no result signals failure.
 */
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
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves a single table, ATTENDANCE_RECORD, under the authority cn.soldalix.vbox.attendance. Any
 * other URI throws UnknownUriException.
 */
public class AttendanceBoxProvider extends ContentProvider {

    /**
     * Stays null until the first provider call, after which getDatabase returns this same handle.
     */
    private SQLiteDatabase database;

    /**
     * Unregistered URIs match NO_MATCH (-1), which every switch below sends to its default branch.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Holds the table name used under match code 1.
     */
    private static final String[] tableNames;

    static {
        uriMatcher.addURI("cn.soldalix.vbox.attendance", "box_attendance", 1);
        tableNames = new String[1];
        tableNames[0] = "ATTENDANCE_RECORD";
    }

    /**
     * Returns the first result whose uri ends with -1 or whose count is negative, or null.
     */
    private static ContentProviderResult findFailedResult(ContentProviderResult[] results) {
        // A step counts as failed when its uri ends in -1 (as insert produces when db.insert
        // returns -1, giving .../box_attendance/-1) or its count is negative. The scan stops at
        // the first such step.
        int numResults = results.length;
        for (int i = 0; i < numResults; i++) {
            ContentProviderResult result = results[i];
            if (result.uri != null && "-1".equals(result.uri.getLastPathSegment())) {
                return result;
            }
            if (result.count != null && result.count < 0) {
                return result;
            }
        }
        return null;
    }

    /**
     * Being synchronized, concurrent first calls open the database only once. If a SQLiteException
     * message mentions read/write, box_attendance.db is deleted and reopened once, which discards
     * its stored records. Any other SQLiteException, or a failure of the reopen, propagates to the
     * caller.
     */
    protected synchronized SQLiteDatabase getDatabase(Context context) {
        if (database != null) {
            return database;
        }

        try {
            database = AttendanceBoxHelper.getInstance(context).getWritableDatabase();
        } catch (SQLiteException e) {
            AppLogger.logError("AttendanceBoxProvider", "getDatabase AttendanceNewDBHelper error", e);
            String message = e.getMessage();
            if(message != null && message.contains("read/write")) {
                getContext().getDatabasePath("box_attendance.db").delete();
                database = AttendanceBoxHelper.getInstance(context).getWritableDatabase();
            } else {
                throw e;
            }
        }
        database.setLockingEnabled(true);
        return database;
    }

    /**
     * The whole batch shares one transaction on the cached database. super.applyBatch dispatches
     * each operation back into this provider's insert, update or delete.
     */
    @Override
    @NonNull
    public synchronized ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase(getContext());
        long beginTime = SystemClock.uptimeMillis();
        ContentProviderResult[] results;
        int numResults;
        try {
            AppLogger.debug("AttendanceBoxProvider", "applyBatch(size:" + operations.size() + ")");
            db.beginTransaction();
            AppLogger.debug("AttendanceBoxProvider", "applyBatch(size:" + operations.size()
                    + ", transaction began)");
            // If an operation throws OperationApplicationException, the catch below logs and
            // rethrows it, and the finally block rolls the batch back.
            results = super.applyBatch(operations);
            ContentProviderResult failedResult = findFailedResult(results);
            if (failedResult != null) {
                AppLogger.logWarning("AttendanceBoxProvider", "applyBatch failed cause result.uri.endsWith(-1):"
                        + (failedResult.uri == null ? false : "-1".equals(failedResult.uri.getLastPathSegment()))
                        + ", result.count<0:"
                        + (failedResult.count == null ? false : failedResult.count < 0));
                // Because setTransactionSuccessful is skipped, endTransaction in finally rolls
                // back every operation. The caller still receives the results array and no
                // exception, so it must inspect the results to notice the rollback.
                return results;
            }
            // This must follow the failure check, because endTransaction commits only when this
            // call was made.
            db.setTransactionSuccessful();
            numResults = results.length;
        } catch (OperationApplicationException e) {
            AppLogger.logError("AttendanceBoxProvider", "applyBatch error.", e);
            throw e;
        } finally {
            // Runs on every path, so the transaction is always closed, either committed or rolled
            // back.
            db.endTransaction();
        }
        // Reached only after a commit, so numResults is always assigned here. An empty batch
        // commits but logs nothing.
        if (numResults > 0) {
            AppLogger.debug("AttendanceBoxProvider", "applyBatch(size:" + operations.size()
                    + ", result:" + numResults + ", succeed, " + (SystemClock.uptimeMillis() - beginTime)
                    + "ms)");
        }
        return results;
    }

    /**
     * Returns the number of rows deleted. Database errors other than an unknown URI are logged and
     * rethrown as a new RuntimeException whose message adds the URI, selection and arguments but
     * keeps the original stack trace.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String where, @Nullable String[] whereArgs) {
        final Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        int rc = 0;
        int uriType = uriMatcher.match(uri);
        try {
            switch (uriType) {
                case 1:
                    rc = db.delete(tableNames[0], where, whereArgs);
                    break;

                default:
                    throw new MGProvider.UnknownUriException("Unknown URI: " + uri);
            }
        } catch (MGProvider.UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            String message = String.format("Delete error/uri:%s, selection:%s, selectionArgs:%s", uri, where,
                    (whereArgs == null ? whereArgs : Arrays.toString(whereArgs)));
            AppLogger.logError("AttendanceBoxProvider", message, e);
            RuntimeException r = new RuntimeException(StringUtils.concat(message, "\n", e.getMessage()));
            r.setStackTrace(e.getStackTrace());
            throw r;
        }
        // Observers are notified only when at least one row was removed, so a delete that matches
        // nothing triggers no requery.
        if (rc > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        AppLogger.debug("AttendanceBoxProvider",
                "D/uri:" + uri.getPath() + ", where:" + StringUtils.nullToEmpty(where) + ", whereArgs:"
                        + (whereArgs == null ? "" : Arrays.toString(whereArgs)) + ", result:" + rc);
        return rc;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * The insert is not wrapped in a try. SQLiteDatabase.insert returns -1 on failure instead of
     * throwing, and the returned URI then ends in /-1, which findFailedResult treats as a failed
     * batch step.
     */
    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        Uri insertUri = null;
        final Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        int uriType = uriMatcher.match(uri);
        long result = -1;
        switch (uriType) {
            case 1:
                result = db.insert(tableNames[0], null, values);
                insertUri = ContentUris.withAppendedId(uri, result);
                break;

            default:
                throw new MGProvider.UnknownUriException("Unknown URI: " + uri);
        }
        // A row id of 0 or less is treated as failure, so no change is broadcast.
        if (result > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        AppLogger.debug("AttendanceBoxProvider",
                "I/uri:" + uri.getPath() + ", values:" + values.toString() + ", result:" + insertUri);
        if (insertUri == null) {
            insertUri = ContentUris.withAppendedId(uri, result);
        }
        return insertUri;
    }

    /**
     * Nothing is opened here; getDatabase opens the database on the first request.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * A database error here is logged and swallowed, so the caller receives null instead of a
     * Cursor. An unknown URI still throws.
     */
    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteDatabase db = getDatabase(getContext());
        Cursor rc = null;
        int uriType = uriMatcher.match(uri);
        long beginTime = SystemClock.elapsedRealtime();
        try {
            switch (uriType) {
                case 1:
                    rc = db.query(tableNames[0], projection, selection, selectionArgs, null, null, sortOrder);
                    break;

                default:
                    throw new MGProvider.UnknownUriException("Unknown URI: " + uri);
            }
        } catch (MGProvider.UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            AppLogger.logError("AttendanceBoxProvider", String.format("Query error/uri:%s, selection:%s, selectionArgs:%s", uri, selection, (selectionArgs == null ? selectionArgs : Arrays.toString(selectionArgs))), e);
        }
        AppLogger.debug("AttendanceBoxProvider", "Q/uri:" + uri.getPath() + ", time:"
                + (SystemClock.elapsedRealtime() - beginTime) + "ms, proj:" + (projection == null ? "*" : Arrays.toString(projection)) + "" + ", selection:" + StringUtils.nullToEmpty(selection) + ", selectionArgs:"
                + (selectionArgs == null ? "" : Arrays.toString(selectionArgs)) + ", sortOrder:"
                + StringUtils.nullToEmpty(sortOrder) + "");
        return rc;
    }

    /**
     * Follows the same rules as delete. Unknown URIs propagate unchanged, other runtime errors are
     * logged and rethrown with the selection in the message, and observers are notified only when
     * at least one row changed.
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String where, @Nullable String[] whereArgs) {
        final Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        int result = 0;
        int uriType = uriMatcher.match(uri);
        try {
            switch (uriType) {
                case 1:
                    result = db.update(tableNames[0], values, where, whereArgs);
                    break;

                default:
                    throw new MGProvider.UnknownUriException("Unknown URI: " + uri);
            }
        } catch (MGProvider.UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            String message = String.format("Update error/uri:%s, selection:%s, selectionArgs:%s", uri, where,
                    (whereArgs == null ? whereArgs : Arrays.toString(whereArgs)));
            AppLogger.logError("AttendanceBoxProvider", message, e);
            RuntimeException r = new RuntimeException(StringUtils.concat(message, "\n", e.getMessage()));
            r.setStackTrace(e.getStackTrace());
            throw r;
        }
        if (result > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        AppLogger.debug("AttendanceBoxProvider", "U/uri:" + uri.getPath() + ", values:" + values.toString()
                + ", where:" + StringUtils.nullToEmpty(where) + ", whereArgs: "
                + (whereArgs == null ? "" : Arrays.toString(whereArgs)) + ", result:" + result);
        return result;
    }
}
