/*
 * Holds the length of one day in minutes.
 */
package com.lordeTia.metrics;

public class Constants {

    /**
     * 60 * 24 = 1440.
     */
    public static final int MINUTES_IN_DAY = 60 * 24;
}
