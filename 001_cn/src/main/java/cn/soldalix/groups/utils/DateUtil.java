/*
 * Converts between millisecond times, Date objects and text using fixed patterns in the default
 * locale and time zone. The shared static SimpleDateFormat fields are not thread-safe, so every
 * method using one is synchronized on the class; the parse methods instead make a format per call,
 * or per thread for GMT text, and return null on failure.
 */
package cn.soldalix.groups.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * Pattern with milliseconds and a numeric zone offset, e.g. yyyy-MM-dd HH:mm:ss.SSS +0800;
     * parseGmt reads the same pattern.
     */
    private static final SimpleDateFormat GMT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    /**
     * Drops the time of day by formatting now as yyyyMMdd and parsing it back, giving today's
     * local midnight; on a parse failure the current time is returned. DAY_FORMAT is declared
     * further down, but static fields are initialized before any static method runs.
     */
    public static synchronized long getTodayStartMillis() {
        Date date = new Date();
        try {
            date = DAY_FORMAT.parse(formatDay(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    /**
     * Example: (18, 30) gives today at 18:30:00.000 local time; the calendar is lenient, so hour
     * 24 rolls over to the next day.
     */
    public static long getTimeOfDayMillis(int hourOfDay, int minute) {
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        endCalendar.set(Calendar.MINUTE, minute);
        endCalendar.set(Calendar.SECOND, 0);
        endCalendar.set(Calendar.MILLISECOND, 0);
        return endCalendar.getTimeInMillis();
    }

    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd");

    private static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH");

    private static final SimpleDateFormat MINUTE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private static final SimpleDateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat("HH:mm");

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");

    /**
     * Each thread gets its own parser on first use in parseGmt, so the parse itself runs without
     * the class lock.
     */
    private static final ThreadLocal<SimpleDateFormat> THREAD_LOCAL_GMT_FORMAT = new ThreadLocal<>();

    // 时间转字符串
    public static synchronized String formatMinute(long time) {
        return MINUTE_FORMAT.format(new Date(time));
    }

    // 时间转字符串
    public static synchronized String formatGmt(Context context, long time) {
        return GMT_FORMAT.format(new Date(time));
    }

    public static synchronized String formatGmt(Context context, Date date) {
        return GMT_FORMAT.format(date);
    }

    public static synchronized String formatTime(Date date) {
        return TIME_FORMAT.format(date);
    }

    // 字符串转时间
    public static Date parseGmt(Context context, String time) {
        if (StringUtils.isEmpty(time)) {
            return null;
        }
        try {
            SimpleDateFormat format = THREAD_LOCAL_GMT_FORMAT.get();
            if (format == null) {
                synchronized (DateUtil.class) {
                    format = THREAD_LOCAL_GMT_FORMAT.get();
                    if (format == null) {
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
                        THREAD_LOCAL_GMT_FORMAT.set(format);
                    }
                }
            }
            return format.parse(time);
        } catch (Exception e) {
            AppLogger.logError("TimeFormatUtil", "parseGMTTime error.", e);
        }
        return null;
    }

    // 字符串转时间
    public static Date parseMinute(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = dateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    // 时间转字符串
    public static synchronized String formatMinute(Context context, Date date) {
        return MINUTE_FORMAT.format(date);
    }

    // 时间转字符串
    public static synchronized String formatHourMinute(Date date) {
        return HOUR_MINUTE_FORMAT.format(date);
    }

    // 字符串转时间
    public static Date parseHourMinute(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        Date date = null;
        try {
            date = dateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    // 时间转字符串
    public static synchronized String formatDay(Date date) {
        return DAY_FORMAT.format(date);
    }

    public static synchronized String formatHour(Date date) {
        return HOUR_FORMAT.format(date);
    }
}
