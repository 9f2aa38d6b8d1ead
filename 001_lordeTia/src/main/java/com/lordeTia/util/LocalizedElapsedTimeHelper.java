package com.lordeTia.util;

/**
 * Formats an elapsed time in milliseconds as its largest units, e.g. 3_723_000 as "1h 2m 3s" and
 * 90_061_000 as "1d 1h 1m 1s"; under one second it gives milliseconds ("250ms"). A negative time
 * keeps its sign.
 */
public final class LocalizedElapsedTimeHelper {

    private LocalizedElapsedTimeHelper() {
    }

    public static String getLocalizedTimeElapsed(Long millis) {
        if (millis == null) {
            return null;
        }
        long abs = Math.abs(millis);
        String sign = millis < 0 ? "-" : "";
        if (abs < 1000) {
            return sign + abs + "ms";
        }
        long seconds = abs / 1000;
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        StringBuilder sb = new StringBuilder();
        append(sb, days, "d");
        append(sb, hours, "h");
        append(sb, minutes, "m");
        append(sb, secs, "s");
        return sign + sb;
    }

    private static void append(StringBuilder sb, long value, String unit) {
        if (value > 0) {
            if (!sb.isEmpty()) {
                sb.append(' ');
            }
            sb.append(value).append(unit);
        }
    }
}
