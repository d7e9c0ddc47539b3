/*
 * Static helpers that turn millisecond and second counts into clock text, and byte counts into
 * short sizes or KiB values for progress bars.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Times and byte counts as the player and the download status show them.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** 75000 ms gives "1:15", 3725000 ms gives "1:02:05". */
    public static String formatTime(int millis) {
        // Clamps negatives to zero and truncates to whole seconds, so 1999 ms shows as 0:01.
        return formatDuration(Math.max(0, millis) / 1000);
    }

    /** 75 s gives "1:15", 3725 s gives "1:02:05". */
    public static String formatDuration(int seconds) {
        // Hours are not wrapped, so 90000 s gives 25:00:00.
        int hours = seconds / 3600, minutes = seconds / 60 % 60, secs = seconds % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, secs) : String.format("%d:%02d", minutes, secs);
    }

    /** Fills a "%1$s of %2$s" text with the two sizes, such as "1.0 MB of 2.0 MB". */
    public static String formatProgressOfTotal(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatProgress(Context context, long progressBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes));
    }

    /** Byte counts in KiB, so that a progress bar's int holds files of any size. */
    public static int toProgressValue(long bytes) {
        // Divides before capping, so 5242880 bytes give 5120; the cap keeps the cast from wrapping
        // for sizes past about 2 TiB.
        return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
    }
}
