/*
 * Describes the temp-table option set: the display name, which choices appear globally and per
 * synchronization, and the global property key. It also turns options into stored strings and
 * back. The shared INSTANCE is what the JPA converter uses for both directions.
 */
package com.lordeTia.domain.synchronization.options;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UseTmpTablesOptions implements Options<UseTmpTablesOption> {
    public static final UseTmpTablesOptions INSTANCE = new UseTmpTablesOptions();

    public static final String NAME = "Use temporary tables";

    private final Logger logger;

    /**
     * SYSTEM is left out of the global choices and offered only per synchronization.
     */
    private static final List<UseTmpTablesOption> GLOBAL_OPTIONS = Arrays.asList(
            UseTmpTablesOption.NO,
            UseTmpTablesOption.YES_RENAME_TABLE,
            UseTmpTablesOption.YES_COPY_DATA
    );

    private static final List<UseTmpTablesOption> PER_SYNC_OPTIONS = Arrays.asList(
            UseTmpTablesOption.NO,
            UseTmpTablesOption.YES_RENAME_TABLE,
            UseTmpTablesOption.YES_COPY_DATA,
            UseTmpTablesOption.SYSTEM
    );

    public UseTmpTablesOptions() {
        logger = LoggerFactory.getLogger(this.getClass());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String serialize(UseTmpTablesOption value) {
        // A null option is stored as "NO", the short name of NO.
        if (value == null) {
            value = UseTmpTablesOption.NO;
        }
        return value.getShortName();
    }

    @Override
    public UseTmpTablesOption deserialize(String value) {
        // Checks run in order: null, "false" or "DISABLED" give NO, and "true" or "ENABLED" give
        // YES_RENAME_TABLE, ignoring case. Any other text goes to fromString.
        if (value == null || Boolean.FALSE.toString().equalsIgnoreCase(value) || "DISABLED".equalsIgnoreCase(value)) {
            return UseTmpTablesOption.NO;
        } else if (Boolean.TRUE.toString().equalsIgnoreCase(value) || "ENABLED".equalsIgnoreCase(value)) {
            return UseTmpTablesOption.YES_RENAME_TABLE;
        } else {
            UseTmpTablesOption option = fromString(value);
            // An unmatched value is logged as a warning and read as NO, so reading never fails and
            // never returns null.
            if (option == null) {
                logger.warn("Unknown Use tmp tables option: {}", value);
                option = UseTmpTablesOption.NO;
            }
            return option;
        }
    }

    @Override
    public List<UseTmpTablesOption> getGlobalOptions() {
        return GLOBAL_OPTIONS;
    }

    @Override
    public List<UseTmpTablesOption> getPerSyncOptions() {
        return PER_SYNC_OPTIONS;
    }

    @Override
    public String getGlobalProperty() {
        // Key of the global configuration property for this option set.
        return "lordeTia.replication.cleanAndSyncToTmpTable";
    }

    /**
     * Matches either the short name or the enum name, ignoring case, so "yes_copy" and
     * "YES_COPY_DATA" both give YES_COPY_DATA. Returns null when nothing matches.
     */
    private static UseTmpTablesOption fromString(String value) {
        if (value == null) {
            return null;
        }

        for (UseTmpTablesOption option: UseTmpTablesOption.values()) {
            if (value.equalsIgnoreCase(option.getShortName()) || value.equalsIgnoreCase(option.getName())) {
                return option;
            }
        }

        return null;
    }
}
