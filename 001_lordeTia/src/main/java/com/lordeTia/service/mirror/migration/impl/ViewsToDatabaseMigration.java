/*
 * Creates mirror database tables for views, then adds indexes and, for incremental views, a unique
 * constraint on the master table's id column. Both create paths resolve the id column through
 * getSysIdColumn, which reads the view from the migration context's sync. Incremental views take
 * the master table's prefixed id column; other views take the first column whose original name is
 * one prefix followed by the id suffix. All other migration behaviour is inherited from
 * AbstractToDatabaseMigration.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintNameFactory;
import com.lordeTia.mirrordb.retry.Retry;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.index.MirrorIndexService;
import com.lordeTia.service.mirror.db.MirrorTableAssertions;
import com.lordeTia.service.mirror.migration.factory.ViewsToDatabaseMigrationContext;
import com.lordeTia.util.MirrorColumnUtils;

import java.util.Objects;

/**
 * Implementation for Views - Database.
 */
public class ViewsToDatabaseMigration extends AbstractToDatabaseMigration<ViewsToDatabaseMigrationContext> {

  /**
   * Builds the unique constraint name from the activity log entity id and whether the table is
   * temporary.
   */
  private final UniqueConstraintNameFactory uniqueConstraintNameFactory;

  public ViewsToDatabaseMigration(MirrorDatabaseService mirrorDatabaseService,
      Retry retry,
      ViewsToDatabaseMigrationContext migrationContext,
      MirrorIndexService mirrorIndexService,
      IndexReplicationFeatureState indexReplicationFeatureState,
      IndexReplicationFeature indexReplicationFeature,
      MirrorColumnUtils mirrorColumnUtils,
      String mirrorTableName,
      Long targetUniqueId,
      String mirrorTableNameDuringMigration,
      String mirrorTableNameUpsert,
      UniqueConstraintNameFactory uniqueConstraintNameFactory,
      SynapseIndexTypeSettings synapseIndexTypeSettings, MirrorTableAssertions mirrorTableAssertions) {
    super(mirrorDatabaseService, migrationContext, mirrorIndexService, indexReplicationFeatureState,
        indexReplicationFeature, mirrorColumnUtils, mirrorTableName, targetUniqueId, mirrorTableNameDuringMigration,
        mirrorTableNameUpsert, synapseIndexTypeSettings, retry, mirrorTableAssertions);
    this.uniqueConstraintNameFactory = uniqueConstraintNameFactory;
  }

  @Override
  public void create(String objectName, MirrorColumns columns) {
    // The default config is extended with the resolved id column and this migration's converter
    // options.
    create(objectName, columns, false, CreateTableConfig.fromDefaultWithSysIdColumnName(
        getSysIdColumn(columns), converterOptions()));
  }

  @Override
  public void create(String objectName, MirrorColumns columns, boolean isTmp, CreateTableConfig createTableConfig) {
    // fromWithSysIdColumnName combines the caller's config with the resolved id column, so both
    // overloads set the same id column.
    mirrorDatabaseService.createTable(objectName, columns,
        CreateTableConfig.fromWithSysIdColumnName(createTableConfig, getSysIdColumn(columns)));
    // Indexes are added once the table exists and before the unique constraint.
    createIndexesFromServiceNow(objectName);

    SnowViewEntity snowView = (SnowViewEntity) migrationContext.getSync().getSnowObject();
    // in case of incremental, we create unique constraint for master tableSys ID to prevent duplicities
    if (ViewSynchronizationType.INCREMENTAL == snowView.getSynchronizationType()) {
      SnowTableEntity masterTable = snowView.findMasterTable();
      // The column is found by its original name, but the constraint uses the mirror column's own
      // name.
      MirrorColumn sysIdColumn = columns.getColumnByOriginalName(masterTable.getPrefixedSysIdColumnName());
      // The second argument is 1 for a temporary table and 0 otherwise.
      mirrorDatabaseService.createUniqueConstraint(objectName, sysIdColumn.getName(),
          uniqueConstraintNameFactory.get(migrationContext.getActivityLog().getEntityId(), isTmp ? 1L : 0L));
    }

  }

  /*
   * If view synchronization is incremental, then use master table sysId column,
   * otherwise try to find sysId column by comparing with _sys_id for each table column
   */
  private MirrorColumn getSysIdColumn(MirrorColumns columns) {
    // The cast requires the sync's object to be a view.
    SnowViewEntity snowView = (SnowViewEntity) migrationContext.getSync().getSnowObject();
    if (ViewSynchronizationType.INCREMENTAL == snowView.getSynchronizationType()) {
      SnowTableEntity masterTable = snowView.findMasterTable();
      return columns.getColumnByOriginalName(masterTable.getPrefixedSysIdColumnName());
    } else {
      MirrorColumn sysIdColumn = null;
      // If the id name were sys_id, the suffix would be _sys_id.
      String suffix = "_" + MirrorColumn.getSysIdColumn();
      for (MirrorColumn column : columns) {
        // the column matches only if _sys_id directly follows the prefix before the first underscore
        if (column.getOriginalName() != null && column.getOriginalName().endsWith(suffix)) {
          // The suffix starts with an underscore, so a matching name always contains one and the
          // index is never -1.
          int idxOfUnderscore = column.getOriginalName().indexOf('_');
          String prefix = column.getOriginalName().substring(0, idxOfUnderscore);
          // With suffix _sys_id, inc_sys_id gives prefix inc and matches, while a_b_sys_id gives
          // prefix a, rebuilds a_sys_id and is skipped.
          if (Objects.equals(column.getOriginalName(), prefix + suffix)) {
            sysIdColumn = column;
            break;
          }
        }
      }
      // Null when no column matches.
      return sysIdColumn;
    }
  }

}
