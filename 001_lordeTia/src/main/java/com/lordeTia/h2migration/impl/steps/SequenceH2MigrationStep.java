/*
 * Copies the ID sequence rows from H2 into the new database, replacing rows that have the same
 * names. All sequences are loaded into one list and their names collected. Rows with those names
 * are deleted from the new database, then the loaded list is copied. Rows whose names exist only
 * in the new database are kept.
 */
package com.lordeTia.h2migration.impl.steps;

import com.lordeTia.domain.SequenceEntity;
import com.lordeTia.domain.SequenceEntity_;
import com.lordeTia.h2migration.impl.MigrationTool;
import com.lordeTia.h2migration.impl.logging.H2MigrationLogger;

import java.util.List;
import java.util.stream.Collectors;

public class SequenceH2MigrationStep implements H2MigrationStep {

    private final MigrationTool migrationTool;
    private final H2MigrationLogger logger;

    public SequenceH2MigrationStep(MigrationTool migrationTool, H2MigrationLogger logger) {
        this.migrationTool = migrationTool;
        this.logger = logger;
    }

    @Override
    public void migrate() {
        logger.info("Migrating Id sequences.");

        List<SequenceEntity> h2Sequences = migrationTool.loadAllFromH2(SequenceEntity.class);
        List<String> ids = h2Sequences.stream().map(SequenceEntity::getName).collect(Collectors.toList());

        // Rows are matched on the name attribute, so a sequence present in both databases ends up
        // once, with the H2 values.
        migrationTool.deleteByIdsFromNewDB(ids, SequenceEntity.class, SequenceEntity_.name);
        migrationTool.copy(h2Sequences);
        logger.info("Id Sequences migrated.");
    }
}
