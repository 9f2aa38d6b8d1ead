/*
 * Builds migrations for data lake databases that load data through intermediary files. It first
 * delegates to the views or the tables database factory, depending on whether the sync is a view.
 * It then wraps each resulting migration in a TablesToDataLakeDatabaseMigration that carries the
 * target database's cloud storage facade, intermediary file service, shard setting and delete
 * settings. supports accepts only mirror jobs that are not a backup type and whose target uses a
 * database with intermediary files.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.ShardConfig;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.mirrordb.impl.AuditColumnsEnhancer;
import com.lordeTia.mirrordb.impl.MirrorAuditColumns;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileServiceImpl;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacadeImpl;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.mirror.migration.impl.TablesToDataLakeDatabaseMigration;
import com.lordeTia.service.mirror.tasks.replication.targetTable.OnlyDisplayValuesColumns;

import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>Migrations to data lake databases that use intermediary files.</p>
 * <p>
 * Each table or view migration is wrapped so that its data goes through cloud storage files
 * before it reaches the target table.
 * </p>
 */
@Component
public class TablesToDataLakeDatabaseMigrationFactory
    implements MigrationFactory {

    /**
     * Several MigrationFactory beans exist, this class among them. Spring therefore resolves this
     * field and the next one by matching the field name against the bean name.
     */
    @Autowired
    private MigrationFactory tablesToDatabaseMigrationFactory;

    @Autowired
    private MigrationFactory viewsToDatabaseMigrationFactory;

    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private MirrorAuditColumns mirrorAuditColumns;

    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    @Autowired
    private AuditColumnsEnhancer auditColumnsEnhancer;

    @Override
    public Migrations getInstance(
        MirrorJobData mirrorJobData,
        ViewInfo viewInfo
    ) {
        Migrations objectToDbMigration;

        // View syncs go to the views factory, which yields one migration. All other syncs go to
        // the tables factory, which may yield one migration per rotation shard.
        if (mirrorJobData.getSync().isViewType()) {
            objectToDbMigration = viewsToDatabaseMigrationFactory.getInstance(mirrorJobData, viewInfo);
        } else {
            objectToDbMigration = tablesToDatabaseMigrationFactory.getInstance(mirrorJobData, viewInfo);
        }

        // Soft delete flag column, if enabled.
        val deleteConfig = mirrorJobData.getOptions().getDeleteConfig();
        // Stays null when the job has no delete config, or when the enhancer returns no soft
        // delete flag column for it.
        val deleteFlagColumn = deleteConfig == null
            ? null
            : auditColumnsEnhancer.getSoftDeleteFlag(deleteConfig).orElse(null);

        val mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorDbPriorityId());
        // Gets one wrapper for each delegate migration, in the delegate's iteration order.
        val migrationsBuilder = ImmutableList.<Migration>builderWithExpectedSize(objectToDbMigration.size());
        for (var migration : objectToDbMigration) {
            // Each wrapper gets its own IntermediaryFileServiceImpl. The shard setting is true
            // only for TO_SINGLE_TABLE rotation. The cast requires the facade to be a
            // CloudStorageFacadeImpl; otherwise a ClassCastException is thrown while the
            // migrations are being built.
            val migrationStep = new TablesToDataLakeDatabaseMigration(
                migration,
                mirrorDatabaseWrapper.getCloudStorageFacade(),
                interruptionChecker,
                taskLogger,
                mirrorDatabases,
                new IntermediaryFileServiceImpl(mirrorDatabaseWrapper.getIntermediaryFileConfig()),
                mirrorJobData.getSync(),
                mirrorAuditColumns,
                ShardConfig.fromBoolean(mirrorJobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE),
                ((CloudStorageFacadeImpl) mirrorDatabaseWrapper.getCloudStorageFacade()).getCloudDataFileNaming(),
                OnlyDisplayValuesColumns.getMirrorColumns(mirrorJobData),
                mirrorDatabaseWrapper.info(),
                auditColumnsConfig,
                mirrorJobData.usesDeleteViaIntermediaryFiles(),
                deleteFlagColumn,
                auditColumnsEnhancer.getDeleteFlagValue()
            );

            migrationsBuilder.add(migrationStep);
        }
        return new Migrations(migrationsBuilder.build());
    }

    @Override
    public boolean supports(Object jobData) {
        // Any argument that is not a MirrorJobData is rejected without a database lookup.
        if (jobData instanceof MirrorJobData mirrorJobData) {

            val mirrorDbWrapper = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorDbPriorityId());
            // Cannot be combined with backup source.
            val replicationConfig = mirrorDbWrapper.getReplicationConfig();

            // For example, a table job on a database target with intermediary files is accepted,
            // while a backup job, or a target without intermediary files, is rejected.
            return !SnowEntityDefinitionType.BACKUP_AND_BACKUP_ATTACHMENT_SET.contains(mirrorJobData.getSncObjectType()) &&
                replicationConfig.usesDatabase() &&
                replicationConfig.useIntermediaryFiles();
        } else {
            return false;
        }
    }
}
