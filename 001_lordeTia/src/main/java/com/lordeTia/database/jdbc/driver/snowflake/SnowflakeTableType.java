/*
 * Names the Snowflake table kinds, each with a label key, and parses stored text leniently.
 */
package com.lordeTia.database.jdbc.driver.snowflake;

import java.util.Optional;

public enum SnowflakeTableType {
    STANDARD("application.settings.endpointForm.snowflake.tableType.standard"),
    ICEBERG("application.settings.endpointForm.snowflake.tableType.iceberg");

    private final String label;

    SnowflakeTableType(String label) {
        this.label = label;
    }

    public String getCode() {
        return name();
    }

    public String getLabel() {
        return label;
    }

    public boolean isIceberg() {
        return this == ICEBERG;
    }

    /**
     * Trims and upper-cases the text before valueOf, so ' iceberg ' gives ICEBERG; null, blank or
     * unknown text falls back to STANDARD.
     */
    public static SnowflakeTableType fromString(String str) {
        return Optional.ofNullable(str)
                .map(String::trim)
                .map(String::toUpperCase)
                .flatMap(value -> {
                    // valueOf throws IllegalArgumentException for unknown names, and catching it
                    // here turns that into an empty Optional, which leads to the fallback.
                    try {
                        return Optional.of(SnowflakeTableType.valueOf(value));
                    } catch (IllegalArgumentException e) {
                        return Optional.empty();
                    }
                })
                .orElse(STANDARD);
    }
}
