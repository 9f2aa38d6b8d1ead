package com.lordeTia.web.function;

import com.lordeTia.util.LocalizedElapsedTimeHelper;

import java.util.Date;

/**
 * Set of functions for the web layer.
 */
public final class LordeTiaFunctions {

    private LordeTiaFunctions() {}

    /**
     * Function for localized time elapsed.
     *
     * @param startDate  the start date
     * @param endDate    the end date
     * @return the formatted string or null if no date parameter was provided
     */
    public static String getLocalizedDuration(Date startDate, Date endDate) {
        if (startDate != null && endDate != null) {
            // Elapsed milliseconds, e.g. 90000 for dates 90 seconds apart. The result is negative
            // when the end date is before the start date.
            Long diff = endDate.getTime() - startDate.getTime();
            return LocalizedElapsedTimeHelper.getLocalizedTimeElapsed(diff);
        }
        return null;
    }
}
