/*
 * Result of table cleaning that picks its message from whether any mirror table existed: the
 * default success with start time and deleted count, or a table-missing message with only the
 * start time.
 */
package com.lordeTia.service.synchronization.action.impl.clean;

import com.lordeTia.web.synchronization.activity.DynamicValue;
import com.lordeTia.web.synchronization.activity.KeyAndArgs;

public class CleanResultDatabaseTable implements CleanResult {
    private final boolean atLeastOneTableExists;

    public CleanResultDatabaseTable(boolean atLeastOneTableExists) {
        this.atLeastOneTableExists = atLeastOneTableExists;
    }

    @Override
    public KeyAndArgs getResultKeyAndArgs() {
        if (atLeastOneTableExists) {
            return new KeyAndArgs(
                    "success.default",
                    DynamicValue.logSyncStartedAt(),
                    DynamicValue.logDeletedCount()
            );
        } else {
            return new KeyAndArgs(
                    "success.tableDoesNotExist",
                    DynamicValue.logSyncStartedAt()
            );
        }
    }
}
