/*
 * Copies all mirror database configuration rows from H2 to the new database in batches of ten. It
 * deletes no existing rows first and does not alter the entities. After each batch the H2
 * migration progress rises by the number of rows in that batch, so each mirror database counts as
 * one unit.
 */
package com.lordeTia.h2migration.impl.steps;

import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.h2migration.impl.MigrationTool;
import com.lordeTia.h2migration.impl.logging.H2MigrationLogger;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessType;

import java.util.List;
import java.util.function.Consumer;

public class MirrorDbH2MigrationStep implements H2MigrationStep {

    private final MigrationTool migrationTool;
    private final H2MigrationLogger h2MigrationLogger;
    private final AsyncNotificationService asyncNotificationService;

    public MirrorDbH2MigrationStep(MigrationTool migrationTool, H2MigrationLogger h2MigrationLogger, AsyncNotificationService asyncNotificationService) {
        this.migrationTool = migrationTool;
        this.h2MigrationLogger = h2MigrationLogger;
        this.asyncNotificationService = asyncNotificationService;
    }

    @Override
    public void migrate() {
        h2MigrationLogger.info("Migrating mirror database configuration table.");

        // The notification service is used without a null check, so this step needs a non-null
        // service at construction.
        Consumer<List<MirrorDbEntity>> afterBatchFinished = mirrorDbEntities -> {
            asyncNotificationService.updateEventAndIncrementBy(AsyncProcessType.H2_MIGRATION, mirrorDbEntities.size());
        };

        // The three per-entity callbacks are no-ops; only the batch callback does anything.
        migrationTool.loadAndCopyInBatches(MirrorDbEntity.class,
                10,
                it -> {}, // nothing to do after load
                it -> {}, // nothing to do before copy
                it -> {}, // nothing to do after copy
                afterBatchFinished);
        h2MigrationLogger.info("Mirror database configuration table migrated.");
    }
}
