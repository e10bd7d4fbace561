/*
 * Reads and writes app settings, mostly in the private SharedPreferences file "default_v2"
 * obtained through getPreferences. Setters open an editor and finish it either with
 * PrefsCompat.apply or with a synchronous commit(). The repeat state, kick-out message, upload-log
 * time and version info use commit(). The vbox_top_flag value is kept apart in the MGApp bootstrap
 * store. The repeat state key is built from the client ID, so each client reads its own value.
 */
package cn.soldalix.groups.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.PrefsCompat;

import java.util.Date;

@SuppressLint("CommitPrefEdits")
public class AppPreferences {

    public static boolean getVxAp(Context context) {
        return getPreferences(context).getBoolean("vx_ap", false);
    }

    public static void setVxAp(Context context, boolean vxAp) {
        SharedPreferences.Editor e = getPreferences(context).edit();
        e.putBoolean("vx_ap", vxAp);
        PrefsCompat.apply(e);
    }

    public static String getVboxSchoolId(Context context) {
        return getPreferences(context).getString("vbox_school_id", "");
    }

    public static void setVboxSchoolId(Context context, String id) {
        SharedPreferences.Editor e = getPreferences(context).edit();
        e.putString("vbox_school_id", id);
        PrefsCompat.apply(e);
    }

    /**
     * 获取 vbox_top_flag 标志
     */
    public static boolean getVboxTopFlag(Context context) {
        // Reads from the MGApp bootstrap store rather than "default_v2", and defaults to true when
        // the flag was never set.
        return MGApp.getInstance().getBootstrap().getBoolean("vbox_top_flag", true);
    }


    public static void setVboxTopFlag(Context context, boolean flag) {
        MGApp.getInstance().getBootstrap().put("vbox_top_flag", flag);
    }

    public static String getDomainConfigUrl() {
        // Uses the MGApp instance as context, so callers need none; returns an empty string when
        // no URL was saved.
        return getPreferences(MGApp.getInstance()).getString("key_domain_config_url", "");
    }

    public static void setDomainConfigUrl(String domainConfigUrl) {
        SharedPreferences.Editor e = getPreferences(MGApp.getInstance()).edit();
        e.putString("key_domain_config_url", domainConfigUrl);
        PrefsCompat.apply(e);
    }

    public static String getLastRebootTime(Context context) {
        // Returns null, not an empty string, when no reboot time has been stored.
        return getPreferences(context).getString("last_reboot_time", null);
    }

    public static void setLastRebootTime(Context context, String time) {
        SharedPreferences.Editor e = getPreferences(context).edit();
        e.putString("last_reboot_time", time);
        PrefsCompat.apply(e);
    }

    public static String getLanguage(Context context) {
        return getPreferences(context).getString("language", null);
    }

    public static String getRepeatState(Context context) {
        // The key depends on MGApp.getClientId, so client "42" reads "ID_42_repeat_state"; a state
        // that was never set reads as "0".
        return getPreferences(context).getString(
                buildRepeatStateKey(MGApp.getClientId(context)), "0");
    }

    public static void setRepeatState(Context context, String repeatState) {
        SharedPreferences.Editor e = getPreferences(context).edit();
        e.putString(buildRepeatStateKey(MGApp.getClientId(context)), repeatState);
        // commit() writes synchronously, so the new state is stored by the time this returns.
        e.commit();
    }

    public static String buildRepeatStateKey(String key) {
        // Any string is inserted as is; a null key gives "ID_null_repeat_state".
        return String.format("ID_%s_repeat_state", key);
    }

    @SuppressLint("InlinedApi")
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("default_v2", Context.MODE_PRIVATE);
    }

    public static void saveVersionInfo(Context context, CheckVersionUpdateResp.VersionInfo versionInfo) {
        SharedPreferences.Editor e = getPreferences(context).edit();
        // Stamps the check time with the current moment through DateUtil.formatGmt, then copies
        // each version field, so one commit stores them all together.
        e.putString("version_last_check_time", DateUtil.formatGmt(context, new Date()));
        e.putInt("version_code_new", versionInfo.getBuildCount());
        e.putString("version_name_new", versionInfo.getCurrentVersion());
        e.putString("version_desc_new", versionInfo.getVersionDesc());
        e.putString("version_url_new", versionInfo.getDownloadUri());
        e.putLong("version_size_new", versionInfo.getFileSize());
        e.putInt("version_status_new", versionInfo.getStatus());
        e.commit();
    }

    public static void setVersionLastCheckTime(Context context, Date time) {
        SharedPreferences.Editor e = getPreferences(context).edit();
        e.putString("version_last_check_time", DateUtil.formatGmt(context, time));
        PrefsCompat.apply(e);
    }

    public static void setKickOutMessage(Context context, String message) {
        SharedPreferences.Editor e = getPreferences(context).edit();
        e.putString("kick_out_message", message);
        e.commit();
    }

    public static void setLastUploadLogTime(Context context, long time) {
        SharedPreferences.Editor e = getPreferences(context).edit();
        e.putLong("last_upload_cd_log_time", time);
        e.commit();
    }

    public static long getLastUploadLogTime(Context context) {
        // Returns 0 when no upload time has been recorded.
        return getPreferences(context).getLong("last_upload_cd_log_time", 0L);
    }

    public static void setRatingLastCheckTime(Context context, Date time) {
        SharedPreferences.Editor e = getPreferences(context).edit();
        // Stored as a string formatted by DateUtil.formatGmt, like the version check time.
        e.putString("rating_last_check_time", DateUtil.formatGmt(context, time));
        PrefsCompat.apply(e);
    }


    public static String getFfmpegVersion(Context context) {
        return getPreferences(context).getString("ffmpeg_version", "");
    }


}
