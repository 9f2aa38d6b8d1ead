/*
 * Builds the single database migration for a view sync. It asserts that there is exactly one
 * mirror table, looks up the target database by the sync's mirror db id, and puts that table's
 * name, entity id and tmp names into one ViewsToDatabaseMigration with a fresh view context.
 * supports accepts any MirrorJobData whose object type is VIEW, without checking the target's
 * replication config.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.index.MirrorIndexService;
import com.lordeTia.service.index.impl.IndexReplicationFeatureStateImpl;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.db.MirrorTableAssertions;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.mirror.migration.impl.ViewsToDatabaseMigration;
import com.lordeTia.util.MirrorColumnUtils;

import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Creates the migration of a view to mirror db.
 */
@Component
public class ViewsToDatabaseMigrationFactory
    implements MigrationFactory {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private MirrorIndexService mirrorIndexService;

    @Autowired
    private IndexReplicationFeature indexReplicationFeature;

    @Autowired
    private MirrorColumnUtils mirrorColumnUtils;

    @Autowired
    private SynapseIndexTypeSettings synapseIndexTypeSettings;

    @Autowired
    private MirrorTableAssertions mirrorTableAssertions;

    @Override
    public Migrations getInstance(
        MirrorJobData mirrorJobData,
        ViewInfo viewInfo
    ) {
        // Build standard context.
        val migrationContext = new ViewsToDatabaseMigrationContext(
            mirrorJobData.getSync(),
            mirrorJobData.getActivityLog(),
            mirrorJobData.getOptions().getDeleteConfig()
        );

        // Throws IllegalArgumentException when the sync has zero or several mirror tables, before
        // any database lookup happens.
        Assert.isTrue(
            mirrorJobData.getSync().getMirrorTables().size() == 1,
            "Only one mirror table expected."
        );

        val mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorDbId());

        val replicationConfig = mirrorDatabaseWrapper.getReplicationConfig();

        // The first tmp name is set only when the job syncs to a tmp table, and the second only
        // when the database uses merge. For example, merge on with no tmp-table sync gives null
        // and the tmp name.
        return Migrations
            .of(
                new ViewsToDatabaseMigration(
                    mirrorDatabaseWrapper.getMirrorDatabaseService(),
                    mirrorDatabaseWrapper.retry(),
                    migrationContext,
                    mirrorIndexService,
                    IndexReplicationFeatureStateImpl.from(mirrorJobData.getOptions().isIndexReplicationEnabled()),
                    indexReplicationFeature,
                    mirrorColumnUtils,
                    mirrorJobData.getSync().getMirrorTables().getFirst().getName(),
                    mirrorJobData.getSync().getMirrorTables().getFirst().getEntityId(),
                    mirrorJobData.useSyncToTmpTable() ? mirrorJobData.getSync().getMirrorTables().getFirst().getTmpName() : null,
                    replicationConfig.usesMergeInsteadOfUpsert() ? mirrorJobData.getSync().getMirrorTables().getFirst().getTmpName() : null,
                    mirrorDatabaseWrapper.constraints().nameFactory(),
                    synapseIndexTypeSettings,
                    mirrorTableAssertions
                )
            );
    }

    @Override
    public boolean supports(Object jobData) {
        // Only the object type is checked, so any VIEW job matches regardless of its target
        // database.
        return jobData instanceof MirrorJobData
            && ((MirrorJobData) jobData).getSncObjectType() == SnowEntityDefinitionType.VIEW;
    }
}
