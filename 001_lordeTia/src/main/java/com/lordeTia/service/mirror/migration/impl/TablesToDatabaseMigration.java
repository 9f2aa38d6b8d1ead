/*
 * Creates mirror tables and sets them up for replication. After the database service creates the
 * table, a unique constraint is added on the column that holds the sys id. Indexes are then
 * created from the source system's definitions and on the shard-name and deleted-on columns when
 * those columns are present. The database service, retry settings and constraint strategy all come
 * from the mirror database looked up by id, and the target shard is stored and returned unchanged.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumnWithPrefix;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.constraint.Constraint;
import com.lordeTia.mirrordb.constraint.Constraints;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.index.MirrorIndexService;
import com.lordeTia.service.mirror.db.MirrorTableAssertions;
import com.lordeTia.service.mirror.migration.factory.TablesToDatabaseMigrationContext;
import com.lordeTia.util.MirrorColumnUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TablesToDatabaseMigration extends AbstractToDatabaseMigration<TablesToDatabaseMigrationContext> {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Constraints constraints;

    public TablesToDatabaseMigration(
            MirrorDatabases mirrorDatabases,
            Long mirrorDbId,
            TablesToDatabaseMigrationContext migrationContext,
            MirrorIndexService mirrorIndexService,
            IndexReplicationFeature indexReplicationFeature,
            IndexReplicationFeatureState indexReplicationFeatureState,
            SynapseIndexTypeSettings synapseIndexTypeSettings,
            MirrorColumnUtils mirrorColumnUtils,
            String targetName,
            String targetNameDuringMigration,
            String targetUpsertName,
            Long targetUniqueId,
            Optional<String> targetShard,
            MirrorTableAssertions mirrorTableAssertions
    ) {
        super(
                mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDatabaseService(),
                migrationContext,
                mirrorIndexService,
                indexReplicationFeatureState,
                indexReplicationFeature,
                mirrorColumnUtils,
                targetName,
                targetUniqueId,
                targetNameDuringMigration,
                targetUpsertName,
                synapseIndexTypeSettings,
                mirrorDatabases.findByMirrorDbId(mirrorDbId).retry(),
                mirrorTableAssertions
        );

        // Constraint creation and naming depend on the mirror database looked up by this id.
        this.constraints = mirrorDatabases.findByMirrorDbId(mirrorDbId).constraints();
        this.targetShard = targetShard;
    }

    private final Optional<String> targetShard;

    @Override
    public void create(String objectName, MirrorColumns columns) {
        // The short form creates a non-temporary table with the default configuration for this
        // database's converter options.
        create(objectName, columns, false, CreateTableConfig.defaultConfig(converterOptions()));
    }

    @Override
    public void create(String objectName, MirrorColumns columns, boolean isTmp, CreateTableConfig createTableConfig) {
        /*
         * The sys id column may be stored under a different mirror column name,
         * so the mirror column is looked up by its original name.
         */

        logger.info("Creating table '{}'", objectName);
        // Joining the column names is done only when debug logging is on.
        if(logger.isDebugEnabled())
            logger.debug("Table columns: {}.", String.join(", ", (columns.getColumnNames())));

        mirrorDatabaseService.createTable(objectName, columns, createTableConfig);

        // Falls back to the raw sys id column name when no mirror column was mapped from that
        // original name.
        final String sysIdColumnName = migrationContext.getSysColumns().getSysIdColumnName();
        final MirrorColumn sysIdMirrorColumn = columns.getColumnByOriginalName(sysIdColumnName);
        final String sysIdMirrorColumnName;
        if (sysIdMirrorColumn == null) {
            sysIdMirrorColumnName = sysIdColumnName;
        } else {
            sysIdMirrorColumnName = sysIdMirrorColumn.getName();
        }
        // The kind of constraint is chosen by the mirror database's constraints, and its supported
        // type is logged.
        final Constraint constraint = constraints.get();
        logger.info("Creating '{}' on '{}' column.", constraint.getSupportedType(), sysIdMirrorColumnName);
        // The constraint name is derived from the activity log's entity id and the target unique
        // id.
        final UniqueConstraintName uniqueConstraintName =
                constraints.nameFactory().get(
                        migrationContext.getActivityLog().getEntityId(),
                        targetUniqueId
        );
        constraint.createConstraint(objectName, sysIdMirrorColumnName, uniqueConstraintName);

        // Indexes are created only after the table and its constraint exist: first those defined
        // in the source system, then those for audit columns.
        createIndexesFromServiceNow(objectName);
        createIndexes(objectName, prepareColumnsToIndex(columns), isTmp);
        logger.info("Created table '{}'", objectName);
    }

    @Override
    public Optional<String> targetShard() {
        return targetShard;
    }

    /**
     * Returns an entry for the shard-name audit column, which carries the prefix "shard", and one
     * for the deleted-on column, which has no prefix; the list is empty when neither column is
     * present.
     */
    private List<MirrorColumnWithPrefix> prepareColumnsToIndex(MirrorColumns columns) {
        final List<MirrorColumnWithPrefix> columnsToIndex = new ArrayList<>();

        final MirrorColumn shardNameAuditColumn = columns.findAuditColumn(MirrorColumn.AuditColumn.SHARD_NAME);
        if (shardNameAuditColumn != null) {
            columnsToIndex.add(new MirrorColumnWithPrefix(shardNameAuditColumn.getName(), "shard"));
        }

        final String mirrorDeleteOnColumnName = mirrorColumnUtils.getMirrorDeletedOnColumn().getName();
        // Looked up by original name, so a renamed deleted-on column is still found.
        final MirrorColumn mirrorDeleteOnColumn = columns.findColumnByOriginalName(mirrorDeleteOnColumnName);
        if (mirrorDeleteOnColumn != null) {
            columnsToIndex.add(new MirrorColumnWithPrefix(mirrorDeleteOnColumn.getName()));
        }

        return columnsToIndex;
    }
}
