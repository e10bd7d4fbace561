/*
 * Tells whether a call arrives within an interval of the previous call; one static timestamp is
 * shared by all callers.
 */
package cn.soldalix.groups.utils;

/**
 * 刷新频率的限流器
 *
 */

public class RateLimiter {

    private static long lastCallTime;

    public static boolean isThrottled(int i) {
        int interval = i > 0 ? i : 1000;
        long curTime = System.currentTimeMillis();
        // With i at 500, calls at 0 and 400 ms report throttled. Because every call updates the
        // timestamp, calls steadily 400 ms apart stay throttled.
        boolean throttled = (curTime - lastCallTime) < interval;
        lastCallTime = curTime;

        return throttled;
    }
}
