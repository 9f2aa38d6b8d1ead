/*
 * Immutable pair of flags that tells a detector whether to consider indexes and whether to check
 * updated columns. Four shared constants cover every combination. Both factory methods return one
 * of those constants rather than a new instance.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

public class ChangesDetectorFeatures {

    /**
     * Constructor arguments run (indexesEnabled, checkUpdatedColumns), the reverse of the order in
     * the constant names.
     */
    public static final ChangesDetectorFeatures WITH_COLUMN_UPDATED_AND_INDEXES_ENABLED = new ChangesDetectorFeatures(true, true);
    public static final ChangesDetectorFeatures WITH_COLUMN_UPDATED_AND_INDEXES_DISABLED = new ChangesDetectorFeatures(false, true);
    public static final ChangesDetectorFeatures WITHOUT_COLUMN_UPDATED_AND_INDEXES_ENABLED = new ChangesDetectorFeatures(true, false);
    public static final ChangesDetectorFeatures WITHOUT_COLUMN_UPDATED_AND_INDEXES_DISABLED = new ChangesDetectorFeatures(false, false);

    private final boolean indexesEnabled;
    private final boolean checkUpdatedColumns;

    public ChangesDetectorFeatures(boolean indexesEnabled, boolean checkUpdatedColumns) {
        this.indexesEnabled = indexesEnabled;
        this.checkUpdatedColumns = checkUpdatedColumns;
    }

    public boolean indexesEnabled() {
        return indexesEnabled;
    }

    public boolean checkUpdatedColumns() {
        return checkUpdatedColumns;
    }

    public static ChangesDetectorFeatures withoutColumnUpdates(boolean indexesEnabled) {
        // For example, withoutColumnUpdates(true) returns the constant equal to new
        // ChangesDetectorFeatures(true, false).
        return indexesEnabled ? WITHOUT_COLUMN_UPDATED_AND_INDEXES_ENABLED : WITHOUT_COLUMN_UPDATED_AND_INDEXES_DISABLED;
    }

    public static ChangesDetectorFeatures withColumnUpdates(boolean indexesEnabled) {
        // For example, withColumnUpdates(false) returns the constant equal to new
        // ChangesDetectorFeatures(false, true).
        return indexesEnabled ? WITH_COLUMN_UPDATED_AND_INDEXES_ENABLED : WITH_COLUMN_UPDATED_AND_INDEXES_DISABLED;
    }

}
