/*
 * Reads per-user values from a SharedPreferences file named from the prefix usr plus the uid,
 * opened in multi-process mode. The last viewed group number defaults to null and the group-list
 * query timestamp defaults to 0 when no value is stored.
 */
package cn.soldalix.groups.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("CommitPrefEdits")
public class GroupPreferences {
    private static final String PREFS_USER_NAME_PREFIX = "usr";

    private static final String PREFS_QUERY_GROUP_LIST_TS = "query_group_list_v2_ts";

    private static final String PREFS_LAST_VIEW_GROUP_NUMBER = "last_view_group_number";

    public static String getLastViewGroupNumber(Context context, String uid) {
        SharedPreferences p = getUserPreferences(context, uid);
        return p.getString(PREFS_LAST_VIEW_GROUP_NUMBER, null);
    }

    public static long getQueryGroupListTs(Context context, String uid) {
        SharedPreferences p = getUserPreferences(context, uid);
        return p.getLong(PREFS_QUERY_GROUP_LIST_TS, 0);
    }

    @SuppressLint("InlinedApi")
    public static SharedPreferences getUserPreferences(Context context, String uid) {
        // For uid "42" the file name is "usr42". A null uid gives "usrnull", because %s formats
        // null as that text.
        String name = String.format(PREFS_USER_NAME_PREFIX + "%s", uid);
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }
}
