/*
 * Formats recording durations and second-based timestamps for display.
 */
package com.ZaldaTo.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * 时长(毫秒) -> "mm:ss", 分钟不封顶, 例如 754000 -> "12:34".
     */
    public static String formatTime(long millis) {
        // Integer division drops the partial second, so 59999 gives "00:59"; minutes do not roll
        // over into hours, so 10800000 gives "180:00".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 时间(秒) 按 pattern 格式化.
     */
    public static String formatDate(long seconds, String pattern) {
        // A new SimpleDateFormat is built on every call; instances of that class must not be
        // shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }
}
