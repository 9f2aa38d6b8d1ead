/*
 * Produces cloud-storage migrations for deleted records. Each migration is prepared by the
 * deleted-records intermediate file processor before it is returned. Both getInstance variants
 * build through the inherited createMigration, with the naming type set to DELETED. They then call
 * beforeReplication with the columns to persist for deletion, chosen by whether deletes go through
 * intermediary files, and the view info. supports always answers false, so this factory is used
 * only when selected directly.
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
import org.springframework.util.Assert;

@Component
public class DeletedRecordsToCloudStorageMigrationFactory extends AbstractTablesToCloudStorageMigrationFactory implements SingleMigrationFactory {

    @Autowired
    private MirrorColumnsForDelete mirrorColumnsForDelete;

    @Qualifier("intermediateFileProcessorForDeletedRecords")
    @Autowired
    private IntermediateFileProcessor intermediateFileProcessor;

    @Override
    public Migrations getInstance(MirrorJobData mirrorJobData, ViewInfo viewInfo) {
        Migrations migrations = super.getInstance(mirrorJobData, viewInfo);
        // The Spring Assert throws IllegalArgumentException unless exactly one migration was
        // built. This guarantees the get(0) below is the only migration and that it exists.
        Assert.isTrue(migrations.size() == 1, "Only one migration is expected.");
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
        // Builds one migration for the given source shard, then runs the same beforeReplication
        // preparation on it.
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
        return IntermediaryFileNaming.Type.DELETED;
    }

    @Override
    public boolean supports(Object type) {
        return false;
    }

}
