/*
 * Produces cloud-storage migrations for archived records. Each migration is handed to the
 * archived-records intermediate file processor before it is returned. Both getInstance variants
 * build through the inherited createMigration, with the naming type set to ARCHIVED. They then
 * call beforeReplication with the columns to persist for deletion and the view info. supports
 * always answers false, so this factory is reached only when it is picked directly.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.mirror.replication.impl.callbacks.intermediaryFiles.IntermediateFileProcessor;
import com.lordeTia.service.mirror.tasks.deletingStrategies.MirrorColumnsForDelete;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ArchivedRecordsToCloudStorageMigrationFactory extends AbstractTablesToCloudStorageMigrationFactory implements SingleMigrationFactory {

    @Autowired
    private MirrorColumnsForDelete mirrorColumnsForDelete;


    @Qualifier("intermediateFileProcessorForArchivedRecords")
    @Autowired
    private IntermediateFileProcessor intermediateFileProcessor;

    @Override
    public Migrations getInstance(MirrorJobData mirrorJobData, ViewInfo viewInfo) {
        // Only the first migration is passed to the processor. No size check is made here, so any
        // extra migrations skip beforeReplication and an empty result would fail on get(0).
        Migrations migrations = super.getInstance(mirrorJobData, viewInfo);
        intermediateFileProcessor.beforeReplication(
                mirrorJobData,
                migrations.get(0),
                mirrorColumnsForDelete.getColumnsToPersist(mirrorJobData.getSync(), mirrorJobData.usesDeleteViaIntermediaryFiles()),
                viewInfo
        );
        return migrations;
    }

    @Override
    public Migration getInstance(MirrorJobData mirrorJobData, Optional<String> sourceShardName, ViewInfo viewInfo) {
        // Builds one migration for the given source shard through the same inherited
        // createMigration callback, then prepares it exactly like the multi-migration path.
        Migration migration = MigrationCreator.createMigration(mirrorJobData, this::createMigration, sourceShardName);
        intermediateFileProcessor.beforeReplication(
                mirrorJobData,
                migration,
                mirrorColumnsForDelete.getColumnsToPersist(mirrorJobData.getSync(), mirrorJobData.usesDeleteViaIntermediaryFiles()),
                viewInfo
        );
        return migration;
    }

    @Override
    protected IntermediaryFileNaming.Type getType() {
        return IntermediaryFileNaming.Type.ARCHIVED;
    }

    @Override
    public boolean supports(Object type) {
        return false;
    }

}
