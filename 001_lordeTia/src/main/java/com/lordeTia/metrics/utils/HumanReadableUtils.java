/*
 * Fixed report window lengths and a formatter that appends a window length to a caller's builder,
 * as minutes or as whole days.
 */
package com.lordeTia.metrics.utils;

import com.lordeTia.metrics.Constants;

public class HumanReadableUtils {

    public static final int[] MINUTES_TO_SHOW = new int[]{1, 5, 15, 60, Constants.MINUTES_IN_DAY};
    public static final int[] SHOW_ONE_DAY = new int[]{Constants.MINUTES_IN_DAY};
    public static final String SUB_SECTION_INDENT = "   ";

    private HumanReadableUtils() {
    }

    /**
     * Creates human-readable time range representation.
     */
    public static StringBuilder logMinutes(Integer minutes, StringBuilder builder) {
        // Under a day the value prints as minutes: 1 gives "1 minute" and 15 gives "15 minutes". A
        // null value throws on unboxing.
        if (minutes < Constants.MINUTES_IN_DAY) {
            builder.append(minutes).append(" minute");
            if (minutes > 1) {
                builder.append("s");
            }
        } else {
            // Integer division drops leftover minutes: 1440 gives "1 day" and 3000 gives "2 days".
            int days = minutes / Constants.MINUTES_IN_DAY;
            builder.append(days).append(" day");
            if (days > 1) {
                builder.append("s");
            }
        }
        return builder;
    }
}
