/*
 * Stores and queries card-punch attendance rows through the Android ContentResolver at
 * BoxContract.AttendanceRecord.CONTENT_URI. Almost every selection is scoped to the school id read
 * from preferences by getSchoolId, which yields "-1" when none is set. Punches enter through
 * insertRecord and are looked up by card id, date and usually section, with in_state "1" and
 * out_state "0" as the recurring filters. Upload bookkeeping pairs listUnuploadedRecords (rows
 * with upl "0") with updateUploadState (sets upl "1"), and the delete methods prune by timestamp,
 * date or school. Every method catches its exceptions and only prints them, so a failed call
 * returns false, null or nothing rather than throwing.
 */
package cn.soldalix.groups.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.content.EntityBase;
import cn.soldalix.groups.logic.transport.data.AttendanceInOutResp;
import cn.soldalix.groups.logic.transport.data.CardPunchRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Stateless holder of static helpers; each call reads the school id afresh from preferences, so a
 * change there affects the very next query.
 */
public class AttendanceDataUtil {

    /**
     * 删除所有的考勤信息
     */
    public static void deleteAllRecords(Context context) {
        // A null selection removes every row, whatever its school, date or upload state.
        try {
            context.getContentResolver().delete(BoxContract.AttendanceRecord.CONTENT_URI,
                    null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除考勤记录（早于指定时间戳的记录，以及其他学校的记录）
     *
     * @param context 上下文
     * @param time    早于该时间戳的记录将被删除
     */
    public static void deleteRecordsBefore(Context context, long time) {
        try {
            // Removes rows whose timestamp is strictly less than the given value, for every
            // school.
            context.getContentResolver().delete(BoxContract.AttendanceRecord.CONTENT_URI,
                    "timestamp<?", new String[]{String.valueOf(time)});

            // Skipped when no school is set, because "schoolId!=-1" would then delete every row
            // stored under a real school id; otherwise rows belonging to any other school are
            // purged.
            if (!"-1".equals(AttendanceDataUtil.getSchoolId(context))) {
                context.getContentResolver().delete(BoxContract.AttendanceRecord.CONTENT_URI,
                        "schoolId!=?", new String[]{AttendanceDataUtil.getSchoolId(context)});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 更新记录上传状态（服务器反回的刷卡数据）
     */
    public static void updateUploadState(Context context, AttendanceInOutResp.Result result) {
        // Logs the server result before the update so the matched key values can be traced
        // afterwards.
        AppLogger.writeInfo("AttendanceDataUtil", "updateRecordUploadState " + result.toJson());
        try {
            ContentValues values = new ContentValues();
            // upl "1" takes the row out of listUnuploadedRecords, so it is not sent again.
            values.put("upl", "1");

            // The match uses the server's card id, date, time and section plus the local school id
            // and in_state "1"; if updateAttendanceRecord has changed the stored time since the
            // upload, no row matches and the row stays at upl "0".
            String sId = getSchoolId(context);
            context.getContentResolver().update(BoxContract.AttendanceRecord.CONTENT_URI, values,
                    "cId=? AND date=? AND time=? AND schoolId=? AND section=? AND in_state=?",
                    new String[]{result.getCardId(), result.getDate(), result.getTime(), sId, result.getSection(),
                            "1"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one row built from the record, but only when the record is non-null and a school id
     * is set; the stored schoolId always comes from preferences, never from the record.
     */
    public static void insertRecord(Context context, CardPunchRecord cardPunchRecord) {
        if (cardPunchRecord == null) {
            return;
        }
        String schoolId = AttendanceDataUtil.getSchoolId(context);
        if ("-1".equals(schoolId)) {
            return;
        }

        // Logged before the insert, so a failed insert still leaves a trace of the attempted
        // record.
        AppLogger.writeInfo("AttendanceDataUtil", "addAttendanceRecord " + cardPunchRecord.toJson());
        try {
            ContentValues values = new ContentValues();
            values.put("cId", cardPunchRecord.getCardId());
            values.put("type", cardPunchRecord.getPunchType());
            // upl, in_state and out_state are stored exactly as the caller set them; nothing here
            // defaults them to "0" or "1".
            values.put("upl", cardPunchRecord.getUpload());
            values.put("date", cardPunchRecord.getDate());
            values.put("time", cardPunchRecord.getTime());
            values.put("schoolId", schoolId);
            values.put("section", cardPunchRecord.getSection());
            values.put("out_state", cardPunchRecord.getOutState());
            values.put("in_state", cardPunchRecord.getInState());
            values.put("timestamp", cardPunchRecord.getTimeStamp());
            context.getContentResolver().insert(BoxContract.AttendanceRecord.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the timestamp of a checked-in row, locating it by the record's current stored
     * timestamp; the record must still carry the old value, and the new one is passed separately
     * as time.
     */
    public static void updateTimestamp(Context context, CardPunchRecord cardPunchRecord, long time) {
        if (cardPunchRecord == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("timestamp", time);

            // With no school set the selection uses "-1", a value insertRecord never writes, so
            // nothing is updated.
            String schoolId = AttendanceDataUtil.getSchoolId(context);
            context.getContentResolver().update(BoxContract.AttendanceRecord.CONTENT_URI, values,
                    "cId=? AND date=? AND schoolId=? AND section=? AND timestamp=? AND in_state=?",
                    new String[]{cardPunchRecord.getCardId(), cardPunchRecord.getDate(), schoolId, cardPunchRecord.getSection(),
                            String.valueOf(cardPunchRecord.getTimeStamp()), "1"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除三天前的记录
     */
    public static void deleteOverdueRecords(Context context) {
        try {
            // Cutoff is today's date minus three days in yyMMdd form.
            String date = formatDateDaysAgo(3);
            // "date<?" compares the stored date with the cutoff; if dates are kept as yyMMdd
            // strings, lexical order equals day order within one century, so rows from the cutoff
            // day onward survive and earlier ones go, across all schools. The deleted row count is
            // logged.
            int delNum = context.getContentResolver().delete(BoxContract.AttendanceRecord.CONTENT_URI, "date<?", new String[]{date});
            AppLogger.writeInfo("AttendanceDataUtil", "Overdue delNum:" + delNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the local date daysAgo days back as a yyMMdd string, using the default time zone and
     * locale.
     */
    private static String formatDateDaysAgo(int daysAgo) {
        // 日期格式化
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        // 当前时间
        Date date = new Date();
        // Setting DAY_OF_MONTH below 1 relies on Calendar's lenient rollover: on the 2nd with
        // daysAgo 3 the field becomes -1, which resolves to the second-to-last day of the previous
        // month, exactly three days back.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 减去指定天数
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - daysAgo);
        // Only the two-digit year, month and day are kept; the time of day is dropped.
        return sdf.format(calendar.getTime());
    }

    /**
     * True when the same card, date and school has any checked-in row (in_state "1") with a
     * strictly larger timestamp than the given record, in any section. Null input or a query
     * failure yields false.
     */
    public static boolean hasLaterCheckIn(Context context, CardPunchRecord data) {
        if (data == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BoxContract.AttendanceRecord.CONTENT_URI,
                    null, "cId=? AND date=? AND schoolId=? AND timestamp>? AND in_state=?",
                    new String[]{data.getCardId(), data.getDate(), getSchoolId(context), String.valueOf(data.getTimeStamp()), "1"},
                    null);
            // Only the row count matters; no columns are read.
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released on the early return and after an
            // exception alike.
            EntityBase.closeCursor(cursor);
        }

        return false;
    }

    /**
     * 获取学校 ID，未设置时返回 "-1"
     */
    public static String getSchoolId(Context context) {
        String schoolId = AppPreferences.getVboxSchoolId(context);
        return (StringUtils.isEmpty(schoolId)) ? "-1" : schoolId;
    }

    /**
     * True when any row exists for the card, date, school and section, whatever its in_state,
     * out_state, timestamp or upload flag.
     */
    public static boolean hasRecordInSection(Context context, CardPunchRecord data) {
        if (data == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BoxContract.AttendanceRecord.CONTENT_URI,
                    null, "cId=? AND date=? AND schoolId=? AND section=?",
                    new String[]{data.getCardId(), data.getDate(), getSchoolId(context), data.getSection()},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            EntityBase.closeCursor(cursor);
        }

        return false;
    }

    /**
     * Returns one checked-in row in the same section with a timestamp strictly below the given
     * record's, or null when none exists or the query fails. No sort order is passed, so with
     * several earlier rows the one returned depends on the provider's default order.
     */
    public static CardPunchRecord findEarlierRecord(Context context, CardPunchRecord data) {
        if (data == null) {
            return null;
        }
        CardPunchRecord cardPunchRecord = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BoxContract.AttendanceRecord.CONTENT_URI,
                    null, "cId=? AND date=? AND schoolId=? AND section=? AND timestamp<? AND in_state=?",
                    new String[]{data.getCardId(), data.getDate(), getSchoolId(context), data.getSection(), String.valueOf(data.getTimeStamp()), "1"},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CardPunchRecord tempData = new CardPunchRecord();
                    // getColumnIndex returns -1 for an absent column; each field is set only when
                    // its column is present, otherwise it keeps the CardPunchRecord default.
                    int index = cursor.getColumnIndex("cId");
                    if (index > -1) {
                        tempData.setCardId(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("type");
                    if (index > -1) {
                        tempData.setPunchType(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("date");
                    if (index > -1) {
                        tempData.setDate(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("section");
                    if (index > -1) {
                        tempData.setSection(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("time");
                    if (index > -1) {
                        tempData.setTime(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("in_state");
                    if (index > -1) {
                        tempData.setInState(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("out_state");
                    if (index > -1) {
                        tempData.setOutState(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("timestamp");
                    if (index > -1) {
                        tempData.setTimeStamp(cursor.getLong(index));
                    }
                    index = cursor.getColumnIndex("upl");
                    if (index > -1) {
                        tempData.setUpload(cursor.getString(index));
                    }
                    // The break means only the first row in cursor order is converted.
                    cardPunchRecord = tempData;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            EntityBase.closeCursor(cursor);
        }

        return cardPunchRecord;
    }

    /**
     * 查询未上传的签到记录，最多 60 条
     */
    public static List<CardPunchRecord> listUnuploadedRecords(Context context) {
        // Stays null when nothing matches or the query fails, so callers receive null instead of
        // an empty list.
        List<CardPunchRecord> cardPunchRecords = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BoxContract.AttendanceRecord.CONTENT_URI,
                    null, "upl=? AND schoolId=? AND in_state=?",
                    new String[]{"0", getSchoolId(context), "1"},
                    "_id ASC LIMIT 60");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if (cardPunchRecords == null) {
                        cardPunchRecords = new ArrayList<CardPunchRecord>();
                    }
                    // Only cId, type, date, time and section are copied; in_state, out_state,
                    // timestamp and upl remain at their defaults, so these objects cannot be fed
                    // to methods that match on timestamp.
                    CardPunchRecord tempData = new CardPunchRecord();
                    int index = cursor.getColumnIndex("cId");
                    if (index > -1) {
                        tempData.setCardId(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("type");
                    if (index > -1) {
                        tempData.setPunchType(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("date");
                    if (index > -1) {
                        tempData.setDate(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("time");
                    if (index > -1) {
                        tempData.setTime(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("section");
                    if (index > -1) {
                        tempData.setSection(cursor.getString(index));
                    }
                    cardPunchRecords.add(tempData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            EntityBase.closeCursor(cursor);
        }

        return cardPunchRecords;
    }

    /**
     * Returns one checked-in row for the card, date, school and section, regardless of out_state,
     * or null when none exists or the query fails; with several matches the provider's default
     * order decides which.
     */
    public static CardPunchRecord findCheckedInRecord(Context context, CardPunchRecord data) {
        if (data == null) {
            return null;
        }
        CardPunchRecord cardPunchRecord = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BoxContract.AttendanceRecord.CONTENT_URI,
                    null, "cId=? AND date=? AND schoolId=? AND section=? AND in_state=?",
                    new String[]{data.getCardId(), data.getDate(), getSchoolId(context), data.getSection(), "1"},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CardPunchRecord tempData = new CardPunchRecord();
                    int index = cursor.getColumnIndex("cId");
                    if (index > -1) {
                        tempData.setCardId(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("type");
                    if (index > -1) {
                        tempData.setPunchType(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("date");
                    if (index > -1) {
                        tempData.setDate(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("section");
                    if (index > -1) {
                        tempData.setSection(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("time");
                    if (index > -1) {
                        tempData.setTime(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("in_state");
                    if (index > -1) {
                        tempData.setInState(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("out_state");
                    if (index > -1) {
                        tempData.setOutState(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("timestamp");
                    if (index > -1) {
                        tempData.setTimeStamp(cursor.getLong(index));
                    }
                    index = cursor.getColumnIndex("upl");
                    if (index > -1) {
                        tempData.setUpload(cursor.getString(index));
                    }
                    // The loop stops after the first row.
                    cardPunchRecord = tempData;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            EntityBase.closeCursor(cursor);
        }

        return cardPunchRecord;
    }

    /**
     * Returns one row for the card, date and school with in_state "1" and out_state "0", taken
     * from any section, or null; the section of the given record is not part of the match.
     */
    public static CardPunchRecord findPendingCheckOut(Context context, CardPunchRecord data) {
        if (data == null) {
            return null;
        }
        CardPunchRecord cardPunchRecord = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BoxContract.AttendanceRecord.CONTENT_URI,
                    null, "cId=? AND date=? AND schoolId=? AND in_state=? AND out_state=?",
                    new String[]{data.getCardId(), data.getDate(), getSchoolId(context), "1", "0"},
                    null);
            // With several matching rows, which one comes first is left to the provider's default
            // order.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CardPunchRecord tempData = new CardPunchRecord();
                    int index = cursor.getColumnIndex("cId");
                    if (index > -1) {
                        tempData.setCardId(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("type");
                    if (index > -1) {
                        tempData.setPunchType(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("date");
                    if (index > -1) {
                        tempData.setDate(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("section");
                    if (index > -1) {
                        tempData.setSection(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("time");
                    if (index > -1) {
                        tempData.setTime(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("in_state");
                    if (index > -1) {
                        tempData.setInState(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("out_state");
                    if (index > -1) {
                        tempData.setOutState(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("timestamp");
                    if (index > -1) {
                        tempData.setTimeStamp(cursor.getLong(index));
                    }
                    index = cursor.getColumnIndex("upl");
                    if (index > -1) {
                        tempData.setUpload(cursor.getString(index));
                    }
                    cardPunchRecord = tempData;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            EntityBase.closeCursor(cursor);
        }

        return cardPunchRecord;
    }

    /**
     * Lists every checked-in row for the card, date and school across all sections, newest
     * timestamp first; null when there are none, on null input or on failure.
     */
    public static List<CardPunchRecord> listCheckInRecords(Context context, CardPunchRecord data) {
        if (data == null) {
            return null;
        }
        List<CardPunchRecord> cardPunchRecords = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BoxContract.AttendanceRecord.CONTENT_URI,
                    null, "cId=? AND date=? AND schoolId=? AND in_state=?",
                    new String[]{data.getCardId(), data.getDate(), getSchoolId(context), "1"},
                    "timestamp DESC");
            // The list is created lazily on the first row, so an empty result remains null.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if (cardPunchRecords == null) {
                        cardPunchRecords = new ArrayList<CardPunchRecord>();
                    }
                    CardPunchRecord tempData = new CardPunchRecord();
                    int index = cursor.getColumnIndex("cId");
                    if (index > -1) {
                        tempData.setCardId(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("type");
                    if (index > -1) {
                        tempData.setPunchType(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("date");
                    if (index > -1) {
                        tempData.setDate(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("section");
                    if (index > -1) {
                        tempData.setSection(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("time");
                    if (index > -1) {
                        tempData.setTime(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("in_state");
                    if (index > -1) {
                        tempData.setInState(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("out_state");
                    if (index > -1) {
                        tempData.setOutState(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("timestamp");
                    if (index > -1) {
                        tempData.setTimeStamp(cursor.getLong(index));
                    }
                    index = cursor.getColumnIndex("upl");
                    if (index > -1) {
                        tempData.setUpload(cursor.getString(index));
                    }
                    // Each row is appended in cursor order, which keeps the descending timestamp
                    // order.
                    cardPunchRecords.add(tempData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            EntityBase.closeCursor(cursor);
        }

        return cardPunchRecords;
    }

    /**
     * Like listCheckInRecords but limited to rows whose out_state is still "0", newest timestamp
     * first; null when none match.
     */
    public static List<CardPunchRecord> listCheckedInPending(Context context, CardPunchRecord data) {
        if (data == null) {
            return null;
        }
        List<CardPunchRecord> cardPunchRecords = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BoxContract.AttendanceRecord.CONTENT_URI,
                    null, "cId=? AND date=? AND schoolId=? AND in_state=? AND out_state=?",
                    new String[]{data.getCardId(), data.getDate(), getSchoolId(context), "1", "0"},
                    "timestamp DESC");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Lazily created on the first matching row, so no match leaves the result
                    // null.
                    if (cardPunchRecords == null) {
                        cardPunchRecords = new ArrayList<CardPunchRecord>();
                    }
                    CardPunchRecord tempData = new CardPunchRecord();
                    int index = cursor.getColumnIndex("cId");
                    if (index > -1) {
                        tempData.setCardId(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("type");
                    if (index > -1) {
                        tempData.setPunchType(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("date");
                    if (index > -1) {
                        tempData.setDate(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("section");
                    if (index > -1) {
                        tempData.setSection(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("time");
                    if (index > -1) {
                        tempData.setTime(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("in_state");
                    if (index > -1) {
                        tempData.setInState(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("out_state");
                    if (index > -1) {
                        tempData.setOutState(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("timestamp");
                    if (index > -1) {
                        tempData.setTimeStamp(cursor.getLong(index));
                    }
                    index = cursor.getColumnIndex("upl");
                    if (index > -1) {
                        tempData.setUpload(cursor.getString(index));
                    }
                    cardPunchRecords.add(tempData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            EntityBase.closeCursor(cursor);
        }

        return cardPunchRecords;
    }

    /**
     * Overwrites time and upl on checked-in rows of the same card, date, school and section whose
     * out_state is still "0"; timestamp and the state columns are untouched. Once out_state has
     * changed the row no longer matches and the call does nothing.
     */
    public static void updateAttendanceRecord(Context context, CardPunchRecord data) {
        if (data == null) {
            return;
        }
        // Logs the incoming record before the update so the new time and upl values can be traced.
        AppLogger.writeInfo("AttendanceDataUtil", "updateAttendanceRecord " + data.toJson());
        try {
            ContentValues values = new ContentValues();
            values.put("time", data.getTime());
            // upl is taken from the record as given, so a caller can set it back to "0" and make
            // the row eligible for listUnuploadedRecords again.
            values.put("upl", data.getUpload());

            String schoolId = getSchoolId(context);
            context.getContentResolver().update(BoxContract.AttendanceRecord.CONTENT_URI, values,
                    "cId=? AND date=? AND schoolId=? AND section=? AND in_state=? AND out_state=?",
                    new String[]{data.getCardId(), data.getDate(), schoolId, data.getSection(), "1", "0"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites time, upl, both state columns and timestamp on every row of the same card, date,
     * school and section whose out_state is "0"; in_state is not part of the match.
     */
    public static void updateRecordFromOutbox(Context context, CardPunchRecord data) {
        if (data == null) {
            return;
        }
        // Logged before the update, so the record's values are recorded even if the update fails.
        AppLogger.writeInfo("AttendanceDataUtil", "updateAttendanceRecordFromOutBox " + data.toJson());
        try {
            ContentValues values = new ContentValues();
            values.put("time", data.getTime());
            values.put("upl", data.getUpload());
            values.put("in_state", data.getInState());
            // If the record's out_state is not "0", the updated rows drop out of this selection,
            // so repeating the call will not match them again.
            values.put("out_state", data.getOutState());
            values.put("timestamp", data.getTimeStamp());

            // The school comes from preferences, not the record; with no school set the selection
            // uses "-1", which insertRecord never stores, so no row matches.
            String schoolId = getSchoolId(context);
            context.getContentResolver().update(BoxContract.AttendanceRecord.CONTENT_URI, values,
                    "cId=? AND date=? AND schoolId=? AND section=? AND out_state=?",
                    new String[]{data.getCardId(), data.getDate(), schoolId, data.getSection(), "0"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
