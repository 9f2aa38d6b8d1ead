/*
 * Copies every synchronization from H2 to the new database in batches of ten, with no delete
 * beforehand. loadDetails is called on each entity right after it is loaded. After each batch the
 * H2 migration progress rises by the batch size, which is the first of the two units counted per
 * synchronization.
 */
package com.lordeTia.h2migration.impl.steps;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.h2migration.impl.MigrationTool;
import com.lordeTia.h2migration.impl.logging.H2MigrationLogger;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessType;

import java.util.List;
import java.util.function.Consumer;

public class SyncsH2MigrationStep implements H2MigrationStep {

    private final MigrationTool migrationTool;
    private final H2MigrationLogger h2MigrationLogger;
    private final AsyncNotificationService asyncNotificationService;

    public SyncsH2MigrationStep(MigrationTool migrationTool, H2MigrationLogger h2MigrationLogger, AsyncNotificationService asyncNotificationService) {
        this.migrationTool = migrationTool;
        this.h2MigrationLogger = h2MigrationLogger;
        this.asyncNotificationService = asyncNotificationService;
    }

    @Override
    public void migrate() {
        h2MigrationLogger.info("Migrating synchronizations.");

        // Loads the synchronization details after each entity is loaded.
        Consumer<SynchronizationEntity> afterEntitiesLoaded = SynchronizationEntity::loadDetails;

        // No null check on the service, so the constructor must receive a non-null one.
        Consumer<List<SynchronizationEntity>> afterBatchFinished = syncs -> {
            asyncNotificationService.updateEventAndIncrementBy(AsyncProcessType.H2_MIGRATION, syncs.size());
        };

        migrationTool.loadAndCopyInBatches(SynchronizationEntity.class,
                10,
                afterEntitiesLoaded,
                it -> {}, // nothing to do before copy
                it -> {}, // nothing to do after copy
                afterBatchFinished);

        h2MigrationLogger.info("Synchronizations migrated.");
    }
}
