/*
 * Builds a migration that writes attachments to both a database table and file storage. It wraps a
 * TablesToDatabaseMigration for the single mirror table in an
 * AttachmentsToDatabaseAndFilesystemMigration. Both share one TablesToDatabaseMigrationContext
 * built from the sync, activity log, main table system columns and delete config. Index
 * replication settings, column utilities and table assertions pass straight into the table
 * migration. The attachment side gets target storage created for the sync, the attachment temp
 * directory and the job data. supports accepts job data whose object type is in the attachment and
 * archive-attachment set.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.index.MirrorIndexService;
import com.lordeTia.service.index.impl.IndexReplicationFeatureStateImpl;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;
import com.lordeTia.service.mirror.attachment.MirrorAttachmentService;
import com.lordeTia.service.mirror.db.MirrorTableAssertions;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.mirror.migration.impl.AttachmentsToDatabaseAndFilesystemMigration;
import com.lordeTia.service.mirror.migration.impl.TablesToDatabaseMigration;
import com.lordeTia.service.mirror.storage.TargetStorageFactory;
import com.lordeTia.util.MirrorColumnUtils;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class AttachmentsToDatabaseAndFilesystemMigrationFactory implements MigrationFactory {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private MirrorAttachmentService mirrorAttachmentService;

    @Autowired
    private MirrorIndexService mirrorIndexService;

    @Autowired
    private IndexReplicationFeature indexReplicationFeature;

    @Autowired
    private MirrorColumnUtils mirrorColumnUtils;

    @Autowired
    private AttachmentTmpDirectory attachmentTmpDirectory;

    @Autowired
    private SynapseIndexTypeSettings synapseIndexTypeSettings;

    @Autowired
    private TargetStorageFactory targetStorageFactory;

    @Autowired
    private MirrorTableAssertions mirrorTableAssertions;

    @Override
    public Migrations getInstance(MirrorJobData mirrorJobData, ViewInfo viewInfo) {
        // The sync must have exactly one mirror table, otherwise the Spring Assert throws
        // IllegalArgumentException. getFirst below relies on this.
        Assert.isTrue(mirrorJobData.getSync().getMirrorTables().size() == 1, "Only one mirror table expected.");

        // Unlike the cloud storage factories, this looks the wrapper up by the sync's mirror
        // database id. Only its id is passed on.
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorDbId());
        MirrorTableEntity mirrorTable = mirrorJobData.getSync().getMirrorTables().getFirst();
        // This one context instance is given to both the table migration and the attachment
        // migration, so they see the same sync, log and delete config.
        TablesToDatabaseMigrationContext migrationContext = new TablesToDatabaseMigrationContext(
                mirrorJobData.getSync(),
                mirrorJobData.getActivityLog(),
                mirrorJobData.getSncTable().getMainTable().getSysColumns(),
                mirrorJobData.getOptions().getDeleteConfig()
        );

        // The two temp-table arguments depend on the database type and on syncing to a temp table.
        // For Snowflake without a temp sync, the first is null and the second is the tmp name. For
        // Snowflake with a temp sync, both are the tmp name. For any other database, the first is
        // the tmp name and the second is null. Index replication state comes from the job options,
        // and no source shard is given.
        TablesToDatabaseMigration tablesToDatabaseMigration = new TablesToDatabaseMigration(
                mirrorDatabases,
                mirrorDatabaseWrapper.info().id(),
                migrationContext,
                mirrorIndexService,
                indexReplicationFeature,
                IndexReplicationFeatureStateImpl.from(mirrorJobData.getOptions().isIndexReplicationEnabled()),
                synapseIndexTypeSettings,
                mirrorColumnUtils,
                mirrorTable.getName(),
                mirrorJobData.useSyncToTmpTable() || mirrorJobData.getMirrorDbType() != DatabaseType.SNOWFLAKE ? mirrorTable.getTmpName() : null,
                mirrorJobData.getMirrorDbType() == DatabaseType.SNOWFLAKE ? mirrorTable.getTmpName() : null,
                mirrorTable.getEntityId(),
                Optional.empty(),
                mirrorTableAssertions
        );

        // The table migration is not returned by itself; it is nested inside the attachment
        // migration.
        return Migrations.of(
                new AttachmentsToDatabaseAndFilesystemMigration(
                        tablesToDatabaseMigration,
                        migrationContext,
                        mirrorAttachmentService,
                        targetStorageFactory.create(mirrorJobData.getSync()),
                        attachmentTmpDirectory,
                        mirrorJobData
                )
        );
    }

    @Override
    public boolean supports(Object o) {
        // Any object that is not MirrorJobData is rejected before the cast below.
        if (!(o instanceof MirrorJobData)) {
            return false;
        }

        SnowEntityDefinitionType type = ((MirrorJobData)o).getSncObjectType();
        return SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(type);
    }

}
