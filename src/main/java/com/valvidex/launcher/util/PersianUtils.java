/*
 * Builds short readable strings for byte sizes, transfer speeds and mm:ss durations. Numbers are
 * formatted with Locale.US so the decimal separator is a dot, and each numeric text passes through
 * toPersianDigits before its unit is appended.
 */
package com.valvidex.launcher.util;

import java.util.Locale;

/**
 * Number formatting utilities.
 * toPersianDigits returns the input unchanged (empty for null).
 */
public class PersianUtils {

    private static final char[] PERSIAN_DIGITS = {
            '۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'
    };

    public static String toPersianDigits(int number) {
        return toPersianDigits(String.valueOf(number));
    }

    public static String toPersianDigits(long number) {
        return toPersianDigits(String.valueOf(number));
    }

    public static String toPersianDigits(String input) {
        return input == null ? "" : input;
    }

    public static String formatBytes(long bytes) {
        if (bytes <= 0) return toPersianDigits("0") + " B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The unit index is the floor of log base 1024. For example, 1536 bytes gives about 1.06,
        // so index 1 and 1.5 KB, while 1023 bytes stays at index 0 and prints 1023 B.
        int unit = (int) (Math.log10(bytes) / Math.log10(1024));
        if (unit >= units.length) unit = units.length - 1;
        double value = bytes / Math.pow(1024, unit);
        String formatted = String.format(Locale.US, unit == 0 ? "%.0f" : "%.1f", value);
        return toPersianDigits(formatted) + " " + units[unit];
    }

    public static String formatSpeed(double bytesPerSec) {
        if (bytesPerSec <= 0) return toPersianDigits("0") + " KB/s";
        double kbPerSec = bytesPerSec / 1024.0;
        // Speeds stay in KB/s below 1024 KB, so 2048 B/s prints 2.0 KB/s, while 1048576 B/s prints
        // 1.0 MB/s.
        if (kbPerSec < 1024) {
            return toPersianDigits(String.format(Locale.US, "%.1f", kbPerSec)) + " KB/s";
        }
        double mbPerSec = kbPerSec / 1024.0;
        return toPersianDigits(String.format(Locale.US, "%.1f", mbPerSec)) + " MB/s";
    }

    public static String formatDuration(long totalSeconds) {
        // Negative input is clamped to zero, and minutes never roll into hours. So 125 prints
        // 02:05 and 6000 prints 100:00.
        if (totalSeconds < 0) totalSeconds = 0;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        String raw = String.format(Locale.US, "%02d:%02d", minutes, seconds);
        return toPersianDigits(raw);
    }
}
