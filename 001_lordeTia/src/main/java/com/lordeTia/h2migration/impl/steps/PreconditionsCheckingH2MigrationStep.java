/*
 * Stops the migration before anything is written if the new database already holds any
 * synchronizations or users. It counts both there and throws H2MigrationException with the count
 * in the message. It logs through SLF4J rather than through the migration logger.
 */
package com.lordeTia.h2migration.impl.steps;

import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.h2migration.H2MigrationException;
import com.lordeTia.h2migration.impl.MigrationTool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreconditionsCheckingH2MigrationStep implements H2MigrationStep {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final MigrationTool migrationTool;

    public PreconditionsCheckingH2MigrationStep(MigrationTool migrationTool) {
        this.migrationTool = migrationTool;
    }

    @Override
    public void migrate() {
        logger.info("Checking preconditions.");

        Long syncCount = migrationTool.countInNewDb(SynchronizationEntity.class);
        Long userCount = migrationTool.countInNewDb(UserEntity.class);

        // Synchronizations are checked first, so when both tables have rows only the
        // synchronization count is reported.
        assertTrue(syncCount == 0, "New database already contains synchronizations! Count="
                + syncCount);

        assertTrue(userCount == 0, "New database already contains users! Count="
                + userCount);
    }

    private void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new H2MigrationException(message);
        }
    }
}
