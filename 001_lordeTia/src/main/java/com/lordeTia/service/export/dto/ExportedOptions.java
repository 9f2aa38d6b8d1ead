/*
 * A list of exported key-value options plus the known option keys, with linear lookups by key that
 * stop at the first match.
 */
package com.lordeTia.service.export.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ExportedOptions extends ArrayList<ExportedOption> {

    public static final String DIFF_CHECK_UPDATES = "diffCheckUpdates";
    public static final String DB_CHECK_UPDATES = "dbCheckUpdates";
    public static final String CLEAN_AND_SYNC_TO_TMP_TABLE = "cleanAndSyncToTmpTable";
    public static final String ROTATION = "rotation";
    public static final String ASU_USE_DEFAULT_VALUE = "fillInDefaultValue";
    public static final String TRUNCATION = "truncation";
    public static final String MISSING_COLUMNS_WARNING = "warnOnMissingColumns";
    public static final String COUNT_RECORDS = "countRecords";
    public static final String READ_REPLICA_STATE = "readReplicaState";
    /**
     * Holds the same key as ASU_USE_DEFAULT_VALUE, so both names find the same option and that key
     * appears twice in ENABLED_DISABLED_OPTIONS.
     */
    public static final String AUTO_SCHEMA_UPDATE_FILL_IN_DEFAULT_VALUE = "fillInDefaultValue";
    public static final String AUTO_SCHEMA_UPDATE_KEEP_DELETED_COLUMNS = "asuKeepDeletedCols";

    /**
     * Leaves out CLEAN_AND_SYNC_TO_TMP_TABLE and ROTATION. Arrays.asList gives a fixed-size list,
     * so add or remove throws, though set can still replace entries.
     */
    public static final List<String> ENABLED_DISABLED_OPTIONS = Arrays.asList(DIFF_CHECK_UPDATES, DB_CHECK_UPDATES, ASU_USE_DEFAULT_VALUE, TRUNCATION,
            MISSING_COLUMNS_WARNING, COUNT_RECORDS, READ_REPLICA_STATE, AUTO_SCHEMA_UPDATE_FILL_IN_DEFAULT_VALUE, AUTO_SCHEMA_UPDATE_KEEP_DELETED_COLUMNS);

    /**
     * Returns null both when no option has the key and when the matching option's value is null;
     * containsByKey tells the two cases apart.
     */
    public String findOptionValueByKey(String key) {
        for (ExportedOption exportedOption : this) {
            if (Objects.equals(exportedOption.getKey(), key)) {
                return exportedOption.getValue();
            }
        }
        return null;
    }

    public boolean containsByKey(String key) {
        for (ExportedOption exportedOption : this) {
            if (Objects.equals(exportedOption.getKey(), key)) {
                return true;
            }
        }
        return false;
    }

}
