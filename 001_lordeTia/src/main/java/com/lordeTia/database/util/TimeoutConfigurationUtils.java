package com.lordeTia.database.util;

import java.util.Locale;
import java.util.Properties;

/**
 * Writes JDBC driver timeout properties. The configured timeouts are in seconds; each driver names
 * the unit its property takes ("ms" or "s", see dbDriver.&lt;driver&gt;.timeoutUnit), and an empty
 * unit falls back to the driver's default unit given at construction.
 */
public class TimeoutConfigurationUtils {

    private final Properties properties;
    private final String defaultUnit;

    public TimeoutConfigurationUtils(Properties properties, String defaultUnit) {
        this.properties = properties;
        this.defaultUnit = defaultUnit;
    }

    /**
     * Does nothing when the driver has no such property (empty name) or the timeout is not set.
     */
    public void setTimeoutPropertyIfDefined(String propertyName, Integer timeoutInSeconds, String unit) {
        if (propertyName == null || propertyName.isBlank() || timeoutInSeconds == null) {
            return;
        }
        String unitToUse = unit == null || unit.isBlank() ? defaultUnit : unit;
        properties.setProperty(propertyName, Long.toString(convert(timeoutInSeconds, unitToUse)));
    }

    private static long convert(int seconds, String unit) {
        return switch (unit == null ? "s" : unit.trim().toLowerCase(Locale.ROOT)) {
            case "ms", "millis", "milliseconds" -> seconds * 1000L;
            case "s", "sec", "seconds", "" -> seconds;
            case "min", "minutes" -> Math.max(seconds / 60, seconds > 0 ? 1 : 0);
            default -> throw new IllegalArgumentException("Unknown timeout unit: " + unit);
        };
    }
}
