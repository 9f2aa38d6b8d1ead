/*
 * Immutable settings for automatic schema updates, derived from an AutoSchemaUpdate mode plus
 * three flags. The constructor works out enabled and truncationAllowed from the mode, and it turns
 * addNewColumns off whenever the mode is not enabled, whatever flag is passed. DEFAULT and ENABLED
 * are built with identical arguments. DISABLED turns both column flags off and keeps deleted
 * columns.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.domain.synchronization.AutoSchemaUpdate;

public class AutoSchemaUpdateConfig {

    /**
     * Default config, which always adds new columns, fills them in with a default value (applicable only for
     * added columns), allows such column modifications that require truncation and doesn't keep deleted columns.
     * */
    public final static AutoSchemaUpdateConfig DEFAULT = new AutoSchemaUpdateConfig(AutoSchemaUpdate.ENABLED, true, true, false);
    public final static AutoSchemaUpdateConfig ENABLED = new AutoSchemaUpdateConfig(AutoSchemaUpdate.ENABLED, true, true, false);
    public final static AutoSchemaUpdateConfig DISABLED = new AutoSchemaUpdateConfig(AutoSchemaUpdate.DISABLED, false, false, true);

    private final boolean enabled;

    private final boolean truncationAllowed;
    private final boolean addNewColumns;
    private final boolean fillInDefaultValueToNewColumn;
    private final AutoSchemaUpdate autoSchemaUpdate;
    private final boolean keepDeletedColumns;

    public AutoSchemaUpdateConfig(AutoSchemaUpdate autoSchemaUpdate, boolean addNewColumns, boolean fillInDefaultValueToNewColumn, boolean keepDeletedColumns) {
        // Both ENABLED and ENABLED_WITHOUT_TRUNCATION count as enabled.
        enabled = autoSchemaUpdate == AutoSchemaUpdate.ENABLED || autoSchemaUpdate == AutoSchemaUpdate.ENABLED_WITHOUT_TRUNCATION;
        // Truncation is allowed for every mode except ENABLED_WITHOUT_TRUNCATION, DISABLED
        // included.
        truncationAllowed = autoSchemaUpdate != AutoSchemaUpdate.ENABLED_WITHOUT_TRUNCATION;
        // Reads the enabled field assigned above; moved earlier, it would see false and never add
        // columns.
        this.addNewColumns = isEnabled() && addNewColumns;
        // Stored exactly as passed, even when the mode is disabled.
        this.fillInDefaultValueToNewColumn = fillInDefaultValueToNewColumn;
        this.autoSchemaUpdate = autoSchemaUpdate;
        this.keepDeletedColumns = keepDeletedColumns;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTruncationAllowed() {
        return truncationAllowed;
    }

    public boolean isAddNewColumns() {
        return addNewColumns;
    }

    public boolean isFillInDefaultValueToNewColumn() {
        return fillInDefaultValueToNewColumn;
    }

    public AutoSchemaUpdate getAutoSchemaUpdate() {
        return autoSchemaUpdate;
    }

    public boolean isKeepDeletedColumns() {
        return keepDeletedColumns;
    }
}
