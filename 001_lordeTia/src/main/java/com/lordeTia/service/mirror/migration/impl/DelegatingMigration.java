/*
 * Forwards every Migration operation unchanged to a wrapped Migration given at construction, so a
 * subclass can override only the calls it wants to change and inherit the rest. Each method passes
 * its arguments straight through and returns the wrapped call's result, with no checks, caching or
 * state of its own. Call order, preconditions and failure behaviour are therefore whatever the
 * wrapped instance defines.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dataProvider.DatabaseBatch;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.mirror.migration.Migration;

import java.util.List;

public abstract class DelegatingMigration implements Migration {

  /**
   * Final and set once, so the target never changes over this object's life; a null argument is
   * not rejected here and only surfaces as a NullPointerException on the first forwarded call.
   */
  private final Migration migration;

  public DelegatingMigration(Migration migration) {
    this.migration = migration;
  }

  /**
   * Gives subclasses the wrapped instance directly, so an overriding method can call it before or
   * after adding its own behaviour.
   */
  protected Migration getMigration() {
    return migration;
  }

  /**
   * The two create overloads forward independently: overriding one does not reroute the other, so
   * a subclass must override each one it means to change.
   */
  @Override
  public void create(String objectName, MirrorColumns columns) {
    migration.create(objectName, columns);
  }

  @Override
  public void create(String objectName, MirrorColumns columns, boolean isTmp, CreateTableConfig createTableConfig) {
    migration.create(objectName, columns, isTmp, createTableConfig);
  }

  @Override
  public boolean exists(String name) {
    return migration.exists(name);
  }

  @Override
  public void copyUserDefinedIndexes(String destinationObjectName) {
    migration.copyUserDefinedIndexes(destinationObjectName);
  }

  @Override
  public void delete() {
    migration.delete();
  }

  @Override
  public boolean targetExists() {
    return migration.targetExists();
  }

  @Override
  public MirrorColumnsDiff updateColumns(String tableName, SynchronizationEntity sync) {
    return migration.updateColumns(tableName, sync);
  }

  @Override
  public Counts insertRecords(String tableName, RecordList data, SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
    return migration.insertRecords(tableName, data, sysColumns, upsertContext, upsertConfig);
  }

  @Override
  public Counts upsertRecords(String tableName, RecordList records, SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
    return migration.upsertRecords(tableName, records, sysColumns, upsertContext, upsertConfig);
  }

  @Override
  public Counts deleteRecords(String tableName, String softDeleteTableName, RecordList data, SysColumns sysColumns) {
    return migration.deleteRecords(tableName, softDeleteTableName, data, sysColumns);
  }

  @Override
  public void uploadAndCopyInto(String tableName) {
    migration.uploadAndCopyInto(tableName);
  }

  @Override
  public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName) {
    return migration.getNumberOfRowsAndDoNotCheckIfExists(tableName);
  }

  /**
   * The sharded row count passes the shard column name and shard name through untouched to the
   * wrapped instance.
   */
  @Override
  public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName, String shardColumnName, String shardName) {
    return migration.getNumberOfRowsAndDoNotCheckIfExists(tableName, shardColumnName, shardName);
  }

  @Override
  public Long getNumberOfRows() {
    return migration.getNumberOfRows();
  }

  @Override
  public List<String> getTableSysIdBatch(String mirrorTableName, SysColumns sysColumns, DatabaseBatch databaseBatch, String shardColumnName, String shardName) {
    return migration.getTableSysIdBatch(mirrorTableName, sysColumns, databaseBatch, shardColumnName, shardName);
  }

  @Override
  public List<SysIdAndDateColumn> getTableSysIdAndDateColumnBatch(String mirrorTableName, SysColumns sysColumns, DatabaseBatch databaseBatch, String shardColumnName, String shardName) {
    return migration.getTableSysIdAndDateColumnBatch(mirrorTableName, sysColumns, databaseBatch, shardColumnName, shardName);
  }

  @Override
  public void upload() {
    migration.upload();
  }

  /**
   * Closing this wrapper closes the wrapped migration; a subclass that overrides close() without
   * calling through leaves the wrapped one open.
   */
  @Override
  public void close() {
    migration.close();
  }

  /**
   * These descriptive strings come from the wrapped instance, so they describe it rather than the
   * wrapper unless a subclass overrides them.
   */
  @Override
  public String getHumanReadableInfo() {
    return migration.getHumanReadableInfo();
  }

  @Override
  public String getTargetName() {
    return migration.getTargetName();
  }

  @Override
  public String getTargetNameDuringMigration() {
    return migration.getTargetNameDuringMigration();
  }

  @Override
  public String getTargetNameForUpsertDuringMigration() {
    return migration.getTargetNameForUpsertDuringMigration();
  }

  @Override
  public String getMigrationImplementationInfo() {
    return migration.getMigrationImplementationInfo();
  }
}
