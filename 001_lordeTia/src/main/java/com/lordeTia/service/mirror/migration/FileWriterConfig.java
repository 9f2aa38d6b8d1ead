package com.lordeTia.service.mirror.migration;

import com.lordeTia.database.DatabaseType;

import java.util.Map;

/**
 * Probably the most undesirable class here.
 * <p>
 * There are differences how databases handles files containing data. For any existing pair of FileWrite+Database, this
 * config suggests how to save fields in the specific file from developer's perspective.
 *
 */

public abstract class FileWriterConfig {

    /**
     * Suggests if null values should be quoted on output.
     */
    public static final Map<DatabaseType, Boolean> QUOTE_NULL_VALUES = Map.of(
            DatabaseType.POSTGRES, false, DatabaseType.REDSHIFT, false
    );

    /**
     * Suggests if number should be quoted on output.
     */
    public static final Map<DatabaseType, Boolean> QUOTE_NUMBER_VALUES = Map.of(
            DatabaseType.POSTGRES, false, DatabaseType.REDSHIFT, false
    );
}
