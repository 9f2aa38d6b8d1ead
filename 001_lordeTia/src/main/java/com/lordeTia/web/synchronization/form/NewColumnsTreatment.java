/*
 * Lists the ways new columns may be handled, derives one from an AutoSchemaUpdateConfig, and
 * limits the offered choices by database type.
 */
package com.lordeTia.web.synchronization.form;

import com.google.common.collect.ImmutableList;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;

public enum NewColumnsTreatment {
    CLEAN_TABLE,
    FILL_DEFAULT,
    LEAVE_EMPTY;

    public static NewColumnsTreatment from(AutoSchemaUpdateConfig autoSchemaUpdateConfig) {
        // CLEAN_TABLE needs both adding columns and truncation allowed; otherwise the fill flag
        // decides, so addNewColumns true, truncation false, fill true gives FILL_DEFAULT.
        if (autoSchemaUpdateConfig.isAddNewColumns() && autoSchemaUpdateConfig.isTruncationAllowed()) {
            return CLEAN_TABLE;
        } else if (autoSchemaUpdateConfig.isFillInDefaultValueToNewColumn()) {
            return FILL_DEFAULT;
        } else {
            return LEAVE_EMPTY;
        }
    }

    public String getName() {
        return name();
    }

    public static ImmutableList<NewColumnsTreatment> getByDbType(DatabaseType databaseType) {
        // When DatabaseType.isDatabase is false, FILL_DEFAULT is left out of the choices.
        if (!DatabaseType.isDatabase(databaseType)) {
            return ImmutableList.of(NewColumnsTreatment.CLEAN_TABLE, NewColumnsTreatment.LEAVE_EMPTY);
        } else {
            return ImmutableList.copyOf(NewColumnsTreatment.values());
        }
    }
}
