/*
 * Declares the notification operations for a synchronization: checking whether a schema-change
 * notice applies, sending one built from column and index changes, and reporting a finished run.
 */
package com.lordeTia.service.synchronization.notification;

import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangesPerTable;

public interface SynchronizationNotificationService {

    /**
     * api for notifications per synchronization
     */
    boolean shouldNotifyAboutSchemaChange(Long syncId);

    void notifyAboutSchemaChange(Long syncId, ColumnChangesPerTable columnChangesPerTable,
                                 IndexChangesPerTable indexChangesPerTable, AutoSchemaUpdateConfig autoSchemaUpdateConfig);

    void notifyAboutFinish(Long synchronizationId);

}
