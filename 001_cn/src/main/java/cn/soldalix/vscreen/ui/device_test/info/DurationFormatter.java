/*
 * Formats a duration in seconds as zero-padded HH:MM:SS and appends it to the given builder, or to
 * a new one if null; the returned string includes any text the builder already held.
 */
package cn.soldalix.vscreen.ui.device_test.info;

/**
 * 格式化输出持续时间
 */
public class DurationFormatter {
    /**
     * 格式化输出时间，在0~9之间时，前面补“0”
     */
    public static String formatDuration(StringBuilder builder, long duration) {
        if (builder == null) {
            builder = new StringBuilder();
        }
        long hour = duration / 3600;
        // 小时
        if (hour >= 0 && hour < 10) {
            builder.append("0" + hour);
        } else {
            builder.append(hour);
        }
        // 分钟
        long min = duration % 3600 / 60;
        if (min >= 0 && min < 10) {
            builder.append(":" + "0" + min);
        } else {
            builder.append(":" + min);
        }
        // 秒
        long sec = duration % 60;
        if (sec >= 0 && sec < 10) {
            builder.append(":" + "0" + sec);
        } else {
            builder.append(":" + sec);
        }
        return builder.toString();
    }
}
