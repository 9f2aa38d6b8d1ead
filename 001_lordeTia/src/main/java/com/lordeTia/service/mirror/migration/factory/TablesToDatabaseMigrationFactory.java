/*
 * Builds direct database migrations for tables and their archives. getInstance passes
 * createMigration to MigrationCreator as its per-table, per-shard callback, so one
 * TablesToDatabaseMigration is built for each mirror table and shard selected there. Each build
 * looks up the target mirror database and creates a fresh context from the job. supports accepts
 * table and archive types only when the target uses a database without intermediary files, which
 * leaves intermediary file targets to the data lake factory.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.index.MirrorIndexService;
import com.lordeTia.service.index.impl.IndexReplicationFeatureStateImpl;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.db.MirrorTableAssertions;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.mirror.migration.impl.TablesToDatabaseMigration;
import com.lordeTia.util.MirrorColumnUtils;

import java.util.Optional;

import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <b>Abstract table and its archive to mirror db.</b>
 */
@Component
public class TablesToDatabaseMigrationFactory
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
        return MigrationCreator.createMigrations(
            mirrorJobData,
            this::createMigration
        );
    }


    /**
     * Called by MigrationCreator once per selected mirror table. shardName is empty on the
     * unsharded path.
     */
    private Migration createMigration(
        MirrorJobData mirrorJobData,
        MirrorTableEntity mirrorTable,
        Optional<String> shardName
    ) {

        val mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorDbPriorityId());

        val replicationConfig = mirrorDatabaseWrapper.getReplicationConfig();

        // A new context is created for every migration, so shards never share one.
        val migrationContext = new TablesToDatabaseMigrationContext(
            mirrorJobData.getSync(),
            mirrorJobData.getActivityLog(),
            mirrorJobData.getSncTable().getMainTable().getSysColumns(),
            mirrorJobData.getOptions().getDeleteConfig()
        );

        // The first tmp-name argument is set when the job syncs to a tmp table or the database
        // does not use merge. The second is set only with merge. For example, merge on and no
        // tmp-table sync gives null and the tmp name; merge off gives the tmp name and null.
        return new TablesToDatabaseMigration(
            mirrorDatabases,
            mirrorDatabaseWrapper.info().id(),
            migrationContext,
            mirrorIndexService,
            indexReplicationFeature,
            IndexReplicationFeatureStateImpl.from(mirrorJobData.getOptions().isIndexReplicationEnabled()),
            synapseIndexTypeSettings,
            mirrorColumnUtils,
            mirrorTable.getName(),
            (mirrorJobData.useSyncToTmpTable() || !replicationConfig.usesMergeInsteadOfUpsert()) ? mirrorTable.getTmpName() : null,
            replicationConfig.usesMergeInsteadOfUpsert() ? mirrorTable.getTmpName() : null,
            mirrorTable.getEntityId(),
            shardName,
            mirrorTableAssertions
        );

    }

    @Override
    public boolean supports(Object jobDataObject) {

        if (jobDataObject instanceof MirrorJobData jobData) {
            val type = jobData.getSncObjectType();
            // Types outside the table and archive set are rejected before any database lookup.
            if (!SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET.contains(type)) {
                return false;
            }

            val replicationConfig =
                mirrorDatabases
                    .findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
                    .getReplicationConfig();

            // Targets that use intermediary files are excluded here.
            return replicationConfig.usesDatabase() &&
                !replicationConfig.useIntermediaryFiles();
        } else {
            return false;
        }
    }

}
