/*
 * Carries the synchronization settings that a configuration test runs on, adding identifiers and
 * backup options to the shared settings base. Two derived methods shape the test flow:
 * isFullLoadView decides whether column metadata is evicted before a run, and
 * getReplicationTableName names the table whose metadata is evicted.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.validation.AbstractSynchronizationSettings;
import com.lordeTia.service.synchronization.validation.chain.tester.TesterInput;
import com.lordeTia.ws.requests.SncEncodedQuery;

/**
 * Configuration info contains all information that might be required to test synchronization.
 */
public class ConfigurationInfo extends AbstractSynchronizationSettings implements TesterInput
{

  private Long mirrorDbId;
  private Long mirrorFsId;
  private Long syncId;
  private String sncObjectName;
  private SnowEntityDefinitionType type;
  private BackupFormat format;
  private Integer retentionPeriod;
  private String localDir;
  private Rotation rotation;

  public ConfigurationInfo(final Long mirrorDbId, final Long mirrorFsId, final Long syncId, final String synchronizationName, final String sncObjectName, final SnowEntityDefinitionType type, final ViewSynchronizationType viewType, final String masterTable, final String sncEncodedQuery, final DeleteType deleteType, final String mirrorTableName, final BackupFormat format, final Integer retentionPeriod, final String localDir, final Rotation rotation) {
    // The encoded query string is wrapped in SncEncodedQuery, and the shared settings go to the
    // superclass; the remaining values are kept in this class.
    super(synchronizationName, mirrorTableName, viewType, masterTable, new SncEncodedQuery(sncEncodedQuery), deleteType);
    this.mirrorDbId = mirrorDbId;
    this.mirrorFsId = mirrorFsId;
    this.syncId = syncId;
    this.sncObjectName = sncObjectName;
    this.type = type;
    this.format = format;
    this.retentionPeriod = retentionPeriod;
    this.localDir = localDir;
    this.rotation = rotation;
  }

  /**
   * Leaves every field of this class null, so isFullLoadView returns false and
   * getReplicationTableName returns null until type and object name are set.
   */
  public ConfigurationInfo() {
  }

  public boolean isFullLoadView() {
    // True only for a view synchronized in FULL mode; a null type, a non-view type or any other
    // mode gives false.
    return SnowEntityDefinitionType.VIEW == type && ViewSynchronizationType.FULL == getSynchronizationType();
  }

  /**
   * Example: a view in INCREMENTAL mode with master table "m" and object name "v" yields "m",
   * while the same view in FULL mode, or any non-view, yields "v".
   */
  public String getReplicationTableName() {
    // view, which is synced incrementally uses master table
    if (SnowEntityDefinitionType.VIEW == type && ViewSynchronizationType.INCREMENTAL == getSynchronizationType()) {
      return getMasterTable();
    }
    // otherwise we use sncObjectName
    return sncObjectName;
  }

  /**
   * Overrides the base accessors, so the mirror ids returned are the ones held in this class.
   */
  @Override
  public Long getMirrorDbId() {
    return mirrorDbId;
  }

  @Override
  public void setMirrorDbId(final Long mirrorDbId) {
    this.mirrorDbId = mirrorDbId;
  }

  @Override
  public Long getMirrorFsId() {
    return mirrorFsId;
  }

  @Override
  public void setMirrorFsId(final Long mirrorFsId) {
    this.mirrorFsId = mirrorFsId;
  }

  public Long getSyncId() {
    return syncId;
  }

  public void setSyncId(final Long syncId) {
    this.syncId = syncId;
  }

  public String getSncObjectName() {
    return sncObjectName;
  }

  public void setSncObjectName(final String sncObjectName) {
    this.sncObjectName = sncObjectName;
  }

  public SnowEntityDefinitionType getType() {
    return type;
  }

  public void setType(final SnowEntityDefinitionType type) {
    this.type = type;
  }

  @Override
  public BackupFormat getFormat() {
    return format;
  }

  public void setFormat(final BackupFormat format) {
    this.format = format;
  }

  public String getLocalDir() {
    return localDir;
  }

  public void setLocalDir(final String localDir) {
    this.localDir = localDir;
  }

  public Integer getRetentionPeriod() {
    return retentionPeriod;
  }

  public void setRetentionPeriod(final Integer retentionPeriod) {
    this.retentionPeriod = retentionPeriod;
  }

  public Rotation getRotation() {
    return rotation;
  }

  public void setRotation(final Rotation rotation) {
    this.rotation = rotation;
  }

}
