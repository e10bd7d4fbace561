/*
 * Exposes the bracelet message table through the ContentProvider interface for one URI: the
 * bracelet authority with path "box_bracelet_im". Every call first gets a single cached writable
 * database from getDatabase and maps the URI through URI_MATCHER, where any other URI throws. It
 * then runs the matching SQLiteDatabase call, notifies observers of that URI when rows changed,
 * and logs what it did. applyBatch runs a whole list of operations in one transaction, with the
 * base class feeding each one back into insert, update or delete. The transaction commits only
 * when no result marks a failure.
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("ConstantConditions")
public class BraceletBoxProvider extends ContentProvider {

    /**
     * Maps only the exact path to code 1; a URI with a row id appended, like the one insert
     * returns, yields NO_MATCH and is rejected.
     */
    protected static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(BoxContract.BRACELET_URI.getAuthority(),
                "box_bracelet_im", 1);
    }

    /**
     * Index 0 is the table served by match code 1.
     */
    private static final String[] TABLE_NAMES = {"BRACELET_IM"};

    private SQLiteDatabase database;

    /**
     * Returns the first result flagged as failed, or null when there is none, including for an
     * empty array. An insert that returned -1 yields a URI ending in "/-1", and a negative count
     * is also taken as failure.
     */
    private static ContentProviderResult findErrorResult(ContentProviderResult[] result) {
        for (ContentProviderResult r : result) {
            if (r.uri != null) {
                if ("-1".equals(r.uri.getLastPathSegment())) {
                    return r;
                }
            }
            if (r.count != null) {
                if (r.count < 0) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls open the file once; later calls return the
     * cached handle.
     */
    protected synchronized SQLiteDatabase getDatabase(Context context) {
        if (database != null) {
            return database;
        } else {
            try {
                database = BraceletBoxHelper.getInstance(context).getWritableDatabase();
            } catch (SQLiteException e) {
                AppLogger.logError("BraceletBoxProvider", "getDatabase AttendanceNewDBHelper error", e);
                String message = e.getMessage();
                if (message != null) {
                    // Only this error text triggers recovery. The database file is deleted, which
                    // discards every stored bracelet row, and a fresh file is then opened and
                    // built by BraceletBoxHelper.onCreate.
                    if (message.contains("read/write")) {
                        File file = getContext().getDatabasePath("box_bracelet.db");
                        file.delete();
                        database = BraceletBoxHelper.getInstance(context).getWritableDatabase();
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
            // Reached only on the first successful open, because the cached path returns earlier.
            database.setLockingEnabled(true);
            return database;
        }
    }

    /**
     * Does no setup; the database opens lazily on the first provider call.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @NonNull
    @Override
    public synchronized ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = getDatabase(getContext());
        long startTime = SystemClock.uptimeMillis();
        ContentProviderResult[] results;
        int resultCount;
        try {
            AppLogger.debug("BraceletBoxProvider", "applyBatch(size:" + operations.size() + ")");
            db.beginTransaction();
            AppLogger.debug("BraceletBoxProvider", "applyBatch(size:" + operations.size() + ", transaction began)");

            // Each operation goes through this class's insert, update or delete, all inside the
            // transaction begun above.
            results = super.applyBatch(operations);

            ContentProviderResult error = findErrorResult(results);
            if (error != null) {
                AppLogger.logWarning("BraceletBoxProvider", "applyBatch failed cause result.uri.endsWith(-1):"
                        + (error.uri != null && "-1".equals(error.uri.getLastPathSegment()))
                        + ", result.count<0:" + (error.count != null && error.count < 0));
                // Returns without marking success, so endTransaction in finally rolls back every
                // operation. The caller gets the results with no exception and must check them
                // itself.
                return results;
            }

            db.setTransactionSuccessful();

            // Assigned only on the success path; the early return above means it is never read
            // unset.
            resultCount = results.length;
        } catch (OperationApplicationException e) {
            AppLogger.logError("BraceletBoxProvider", "applyBatch error.", e);
            throw e;
        } finally {
            db.endTransaction();
        }
        // An empty batch commits with no work and logs nothing.
        if (resultCount > 0) {
            AppLogger.debug("BraceletBoxProvider", "applyBatch(size:" + operations.size() + ", result:" + resultCount + ", " +
                    "succeed, " + (SystemClock.uptimeMillis() - startTime) + "ms)");
        }
        return results;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        final int c = URI_MATCHER.match(uri);
        long result = -1L;
        switch (c) {
            case 1:
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
                result = db.insert(TABLE_NAMES[0], null, values);
                break;
            default:
                throw new MGProvider.UnknownUriException("Unknown URI: " + uri);
        }

        // The id is appended even on failure: row 5 gives ".../box_bracelet_im/5", and a failed
        // insert gives ".../-1", which findErrorResult detects.
        Uri resultUri = ContentUris.withAppendedId(uri, result);

        if (result > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }

        AppLogger.debug("BraceletBoxProvider", "I/" + "uri:" + uri.getPath() + ", "
                + "values:" + values.toString() + ", " + "result:" + resultUri);
        return resultUri == null ? ContentUris.withAppendedId(uri, result) : resultUri;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection, @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        final SQLiteDatabase db = getDatabase(getContext());
        Cursor c = null;
        final int match = URI_MATCHER.match(uri);
        // Time since boot, used only to log how long the query took.
        long start = SystemClock.elapsedRealtime();
        try {
            switch (match) {
                case 1:
                    c = db.query(TABLE_NAMES[0], projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                default:
                    throw new MGProvider.UnknownUriException("Unknown URI: " + uri);
            }
        } catch (MGProvider.UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            AppLogger.logError("BraceletBoxProvider", String.format("Query error/uri:%s, selection:%s, selectionArgs:%s", uri, selection,
                    selectionArgs == null ? selectionArgs : Arrays.toString(selectionArgs)), e);
        }

        start = SystemClock.elapsedRealtime() - start;
        AppLogger.debug("BraceletBoxProvider", "Q/"
                + "uri:" + uri.getPath() + ", "
                + "time:" + start + "ms, "
                + "proj:" + (projection == null ? "*" : Arrays.toString(projection)) + ""
                + ", " + "selection:" + StringUtils.nullToEmpty(selection) + ", "
                + "selectionArgs:" + ((selectionArgs == null) ? "" : Arrays.toString(selectionArgs))
                + ", " + "sortOrder:" + StringUtils.nullToEmpty(sortOrder) + "");

        return c;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        int result = 0;
        final int match = URI_MATCHER.match(uri);
        try {
            switch (match) {
                case 1:
                    result = db.update(TABLE_NAMES[0], values, selection, selectionArgs);
                    break;
                default:
                    throw new MGProvider.UnknownUriException("Unknown URI: " + uri);
            }
        } catch (MGProvider.UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            String what = String.format("Update error/uri:%s, selection:%s, selectionArgs:%s", uri, selection,
                    selectionArgs == null ? selectionArgs : Arrays.toString(selectionArgs));
            AppLogger.logError("BraceletBoxProvider", what, e);
            // The new exception's message joins the URI, selection and arguments with the original
            // message, and it copies the original stack trace; the original exception is not
            // attached as its cause.
            RuntimeException r = new RuntimeException(StringUtils.concat(what, "\n", e.getMessage()));
            r.setStackTrace(e.getStackTrace());
            throw r;
        }

        // Observers of this URI are told only when at least one row changed.
        if (result > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }

        AppLogger.debug("BraceletBoxProvider", "U/"
                + "uri:" + uri.getPath() + ", " + "values:" + values.toString() + ", " + "where:"
                + StringUtils.nullToEmpty(selection) + ", " + "whereArgs: " + ((selectionArgs == null) ? "" : Arrays.toString(selectionArgs))
                + ", " + "result:" + result);

        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);

        int result = 0;

        int match = URI_MATCHER.match(uri);
        try {
            switch (match) {
                case 1:
                    // SQLiteDatabase.delete with a null selection removes every row of the table.
                    result = db.delete(TABLE_NAMES[0], selection, selectionArgs);
                    break;
                default:
                    throw new MGProvider.UnknownUriException("Unknown URI: " + uri);
            }
        } catch (MGProvider.UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            String what = String.format("Delete error/uri:%s, selection:%s, selectionArgs:%s", uri, selection,
                    selectionArgs == null ? selectionArgs : Arrays.toString(selectionArgs));
            AppLogger.logError("BraceletBoxProvider", what, e);
            RuntimeException r = new RuntimeException(StringUtils.concat(what, "\n", e.getMessage()));
            r.setStackTrace(e.getStackTrace());
            throw r;
        }

        if (result > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }

        AppLogger.debug("BraceletBoxProvider", "D/"
                + "uri:" + uri.getPath() + ", " + "where:" + StringUtils.nullToEmpty(selection)
                + ", " + "whereArgs:" + ((selectionArgs == null) ? "" : Arrays.toString(selectionArgs)) + ", "
                + "result:" + result);

        return result;
    }
}
