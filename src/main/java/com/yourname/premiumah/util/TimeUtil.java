/*
 * Formats time left or time passed in the two largest units, using the system clock at the moment
 * of the call.
 */
package com.yourname.premiumah.util;

/**
 * Short durations in their two largest units, such as "6d 23h" or "4m 10s". Never negative.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    public static String remaining(long expiresAt) {
        return format(expiresAt - System.currentTimeMillis());
    }

    public static String age(long createdAt) {
        return format(System.currentTimeMillis() - createdAt);
    }

    private static String format(long millis) {
        // Whole seconds, rounded toward zero, with negatives clamped to 0. For example, 3_723_000
        // ms is 3723 s, which gives 1 h and 2 m, shown as "1h 2m". Anything under 1000 ms shows
        // "0s".
        long seconds = Math.max(0L, millis / 1000L);
        long days = seconds / 86_400L;
        long hours = seconds / 3_600L % 24L;
        long minutes = seconds / 60L % 60L;
        seconds %= 60L;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }
}
