/*
 * Builds migrations that copy mirror table data into cloud storage through intermediary files.
 * getInstance passes createMigration as a callback to MigrationCreator, which assembles the
 * resulting Migrations. createMigration resolves the mirror database wrapper for the sync. It
 * wires that wrapper's cloud storage facade, intermediary file settings, clock and local directory
 * into a TablesToCloudStorageMigration, along with a preprocessor that adds audit columns.
 * Subclasses choose only the intermediary file naming type, and supports decides which job data
 * this family of factories accepts.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.mirrordb.impl.MirrorAuditColumns;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileServiceImpl;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacadeImpl;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.mirror.migration.impl.AuditColumnsAddingPreProcessor;
import com.lordeTia.service.mirror.migration.impl.TablesToCloudStorageDataPreprocessor;
import com.lordeTia.service.mirror.migration.impl.TablesToCloudStorageMigration;
import com.lordeTia.service.mirror.replication.ReplicationConfig;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTablesToCloudStorageMigrationFactory implements MigrationFactory {

    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    @Autowired
    private MirrorAuditColumns mirrorAuditColumns;

    @Override
    public Migrations getInstance(MirrorJobData mirrorJobData, ViewInfo viewInfo) {
        // The method reference lets MigrationCreator call createMigration with each mirror table
        // and optional shard name it decides to build a migration for.
        return MigrationCreator.createMigrations(mirrorJobData, this::createMigration);
    }

    protected Migration createMigration(final MirrorJobData mirrorJobData, final MirrorTableEntity mirrorTable, final Optional<String> sourceShardName) {
        // The wrapper is found by the sync's file-storage id, so the facade, file config, clock
        // and local directory below all come from that same mirror.
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorFsId());

        // The facade is cast to CloudStorageFacadeImpl to read its data file naming, so a wrapper
        // holding any other facade type fails here with a ClassCastException. The preprocessor
        // chain stamps audit columns using the wrapper's current date and the data format of the
        // job's Snow object.
        return new TablesToCloudStorageMigration(
                mirrorDatabaseWrapper.getCloudStorageFacade(),
                interruptionChecker,
                taskLogger,
                new IntermediaryFileServiceImpl(mirrorDatabaseWrapper.getIntermediaryFileConfig()),
                ((CloudStorageFacadeImpl) mirrorDatabaseWrapper.getCloudStorageFacade()).getCloudDataFileNaming(),
                mirrorJobData.getSync(),
                mirrorJobData.useSyncToTmpTable(),
                getType(),
                new TablesToCloudStorageDataPreprocessor(
                        new AuditColumnsAddingPreProcessor(
                                mirrorAuditColumns,
                                mirrorDatabaseWrapper.currentDateProvider(),
                                mirrorJobData.getSnowObject().getDataFormat()
                        )
                ),
                sourceShardName,
                auditColumnsConfig,
                mirrorDatabaseWrapper.getLocalDirectory()
        );
    }

    /**
     * Decides which intermediary file naming type the built migrations use, such as archived or
     * deleted records.
     */
    protected abstract IntermediaryFileNaming.Type getType();

    @Override
    public boolean supports(Object o) {
        if (o instanceof MirrorJobData mirrorJobData) {
            // Unlike createMigration, this looks up the wrapper by the sync's priority mirror id
            // to read its replication config.
            ReplicationConfig replicationConfig = mirrorDatabases
                    .findByMirrorDbId(mirrorJobData.getSync().getMirrorDbPriorityId())
                    .getReplicationConfig();

            // Accepts only when all three checks pass: the object type is outside the backup and
            // backup-attachment set, replication does not target a database, and it uses
            // intermediary files.
            return  !SnowEntityDefinitionType.BACKUP_AND_BACKUP_ATTACHMENT_SET.contains(mirrorJobData.getSncObjectType()) &&
                    !replicationConfig.usesDatabase() &&
                     replicationConfig.useIntermediaryFiles();
        }

        return false;
    }

}
