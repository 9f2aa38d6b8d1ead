/*
 * Carries the per-job settings of a mirror run as mostly nullable fields with plain accessors.
 * Only four settings take part in Jackson serialization, each written under a short key (cc, cu,
 * of, ct) and read under that key or its long alias. Every other field is @JsonIgnore, which in
 * Jackson also hides that property's getter and setter. Wrapper-typed fields start null, meaning
 * not set, while logLevel, synapseIndexType, attachmentRecordDir and deleteStrategyLogging have
 * defaults.
 */
package com.lordeTia.service.mirror;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm;
import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;
import com.lordeTia.domain.synchronization.options.SynapseIndexTypeOption;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.index.impl.IndexReplicationFeatureStateImpl;
import com.lordeTia.service.mirror.attachment.AttachmentNames;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.db.DeleteConfig;
import com.lordeTia.service.mirror.resume.CleanAndSyncToTmpTableDeserializer;
import com.lordeTia.service.mirror.resume.CleanAndSyncToTmpTableSerializer;
import com.lordeTia.util.jackson.BooleanDeserializer;
import com.lordeTia.util.jackson.BooleanSerializer;

import java.util.Optional;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class MirrorJobOptions {

  /**
   * Written through BooleanSerializer under the key cc and read through BooleanDeserializer from
   * cc or consistencyCheckEnabled; null means not set.
   */
  @JsonSerialize(using = BooleanSerializer.class)
  @JsonDeserialize(using = BooleanDeserializer.class)
  @JsonProperty("cc")
  @JsonAlias("consistencyCheckEnabled")
  private Boolean consistencyCheckEnabled;
  /**
   * Package-private and kept out of JSON, so it is set through the setter or by code in this
   * package; ignoring it also keeps serialization away from its throwing getter.
   */
  @JsonIgnore
  Boolean checkUpsertedOnlyInLastShards;

  @JsonIgnore
  private AuditColumnsConfig auditColumnsConfig;
  @JsonIgnore
  private Boolean skipFailingRecords;

  /**
   * Written as cu and read from cu or checkUpdated, through the same Boolean converters as cc.
   */
  @JsonSerialize(using = BooleanSerializer.class)
  @JsonDeserialize(using = BooleanDeserializer.class)
  @JsonProperty("cu")
  @JsonAlias("checkUpdated")
  private Boolean checkUpdated;

  /**
   * Written as of and read from of or syncFromOffsetInMinutes; null when not set.
   */
  @JsonProperty("of")
  @JsonAlias("syncFromOffsetInMinutes")
  private Integer syncFromOffsetInMinutes;

  /**
   * Written as ct; its custom serializer and deserializer sit on the getter and setter rather than
   * on this field.
   */
  @JsonProperty("ct")
  @JsonAlias("cleanAndSyncToTmpTable")
  private CleanAndSyncToTmpTable cleanAndSyncToTmpTable;

  @JsonIgnore
  private Boolean createTemporaryTablesAsTransient;

  @JsonIgnore
  private boolean icebergMirrorTable;

  @JsonIgnore
  private DeleteConfig deleteConfig;

  @JsonIgnore
  private Boolean truncationAllowed;

  @JsonIgnore
  private Boolean warnOnMissingColumns;

  @JsonIgnore
  private Boolean countRecords;

  /**
   * Starts as an empty Optional rather than null, so callers can test for presence without a null
   * check unless a setter passes null.
   */
  @JsonIgnore
  private Optional<String> attachmentRecordDir = Optional.empty();

  @JsonIgnore
  private AttachmentNames attachmentNames;

  @JsonIgnore
  private AttachmentsAlgorithm attachmentsAlgorithm;

  @JsonIgnore
  private String readReplica;

  @JsonIgnore
  private Boolean indexReplication;
  /**
   * Defaults to INFO, and synapseIndexType below to SYSTEM, when no setter is called.
   */
  @JsonIgnore
  private LogLevel logLevel = LogLevel.INFO;
  @JsonIgnore
  private SynapseIndexTypeOption synapseIndexType = SynapseIndexTypeOption.SYSTEM;
  @JsonIgnore
  private PerformanceApiCountType performanceApiCountType;
  @JsonIgnore
  private boolean deleteStrategyLogging = false;

  /**
   * Throws LordeTiaException instead of returning null, so a missing decision fails at once
   * rather than acting as false.
   */
  public Boolean getCheckUpsertedOnlyInLastShards() {
    if (checkUpsertedOnlyInLastShards == null) {
      throw new LordeTiaException("checkUpsertedOnlyInLastShards not initialized.");
    }
    return checkUpsertedOnlyInLastShards;
  }

  /**
   * Lets callers test before calling the getter, which throws while the value is null.
   */
  public Boolean checkUpsertedOnlyInLastShardsIsInitialized() {
    return checkUpsertedOnlyInLastShards != null;
  }

  public void setCheckUpsertedOnlyInLastShards(Boolean checkUpsertedOnlyInLastShards) {
    this.checkUpsertedOnlyInLastShards = checkUpsertedOnlyInLastShards;
  }

  public AuditColumnsConfig getAuditColumnsConfig() {
    return auditColumnsConfig;
  }

  public void setAuditColumnsConfig(AuditColumnsConfig auditColumnsConfig) {
    this.auditColumnsConfig = auditColumnsConfig;
  }

  public Boolean getConsistencyCheckEnabled() {
    return consistencyCheckEnabled;
  }

  public void setConsistencyCheckEnabled(Boolean consistencyCheckEnabled) {
    this.consistencyCheckEnabled = consistencyCheckEnabled;
  }

  /**
   * Returns the wrapper, so it yields null when not set, and unboxing that null in a condition
   * would throw.
   */
  public Boolean isCheckUpdated() {
    return checkUpdated;
  }

  public void setCheckUpdated(Boolean checkUpdated) {
    this.checkUpdated = checkUpdated;
  }

  public Integer getSyncFromOffsetInMinutes() {
    return syncFromOffsetInMinutes;
  }

  public void setSyncFromOffsetInMinutes(Integer syncFromOffsetInMinutes) {
    this.syncFromOffsetInMinutes = syncFromOffsetInMinutes;
  }

  @JsonSerialize(using = CleanAndSyncToTmpTableSerializer.class)
  public CleanAndSyncToTmpTable getCleanAndSyncToTmpTable() {
    return cleanAndSyncToTmpTable;
  }

  /**
   * The custom deserializer governs how the ct value is read back into a CleanAndSyncToTmpTable.
   */
  @JsonDeserialize(using = CleanAndSyncToTmpTableDeserializer.class)
  public void setCleanAndSyncToTmpTable(CleanAndSyncToTmpTable cleanAndSyncToTmpTable) {
    this.cleanAndSyncToTmpTable = cleanAndSyncToTmpTable;
  }

  public Boolean getSkipFailingRecords() {
    return skipFailingRecords;
  }

  public void setSkipFailingRecords(Boolean skipFailingRecords) {
    this.skipFailingRecords = skipFailingRecords;
  }

  public DeleteConfig getDeleteConfig() {
    return deleteConfig;
  }

  public void setDeleteConfig(DeleteConfig deleteConfig) {
    this.deleteConfig = deleteConfig;
  }

  public Boolean isCreateTemporaryTablesAsTransient() {
    return createTemporaryTablesAsTransient;
  }

  public void setCreateTemporaryTablesAsTransient(Boolean createTemporaryTablesAsTransient) {
    this.createTemporaryTablesAsTransient = createTemporaryTablesAsTransient;
  }

  public boolean isIcebergMirrorTable() {
    return icebergMirrorTable;
  }

  public void setIcebergMirrorTable(boolean icebergMirrorTable) {
    this.icebergMirrorTable = icebergMirrorTable;
  }

  public Boolean getTruncationAllowed() {
    return truncationAllowed;
  }

  public void setTruncationAllowed(Boolean truncationAllowed) {
    this.truncationAllowed = truncationAllowed;
  }

  public Boolean getWarnOnMissingColumns() {
    return warnOnMissingColumns;
  }

  public void setWarnOnMissingColumns(Boolean warnOnMissingColumns) {
    this.warnOnMissingColumns = warnOnMissingColumns;
  }

  public Boolean getCountRecords() {
    return countRecords;
  }

  public void setCountRecords(Boolean countRecords) {
    this.countRecords = countRecords;
  }

  public Optional<String> getAttachmentRecordDir() {
    return attachmentRecordDir;
  }

  public void setAttachmentRecordDir(Optional<String> attachmentRecordDir) {
    this.attachmentRecordDir = attachmentRecordDir;
  }

  public AttachmentNames getAttachmentNames() {
    return attachmentNames;
  }

  public void setAttachmentNames(AttachmentNames attachmentNames) {
    this.attachmentNames = attachmentNames;
  }

  public AttachmentsAlgorithm getAttachmentsAlgorithm() {
    return attachmentsAlgorithm;
  }

  public void setAttachmentsAlgorithm(AttachmentsAlgorithm attachmentsAlgorithm) {
    this.attachmentsAlgorithm = attachmentsAlgorithm;
  }

  public String getReadReplica() {
    return readReplica;
  }

  public void setReadReplica(String readReplica) {
    this.readReplica = readReplica;
  }

  public Boolean getIndexReplication() {
    return indexReplication;
  }

  @JsonIgnore
  public Boolean isIndexReplicationEnabled() {
    return indexReplication;
  }

  /**
   * Derived from indexReplication through IndexReplicationFeatureStateImpl.from at each call
   * rather than stored, and ignored for JSON as a derived value.
   */
  @JsonIgnore
  public IndexReplicationFeatureState getIndexReplicationFeatureState() {
    return IndexReplicationFeatureStateImpl.from(indexReplication);
  }

  public void setIndexReplication(Boolean indexReplication) {
    this.indexReplication = indexReplication;
  }

  public LogLevel getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  public boolean isDeleteStrategyLogging() {
    return deleteStrategyLogging;
  }

  public void setDeleteStrategyLogging(boolean deleteStrategyLogging) {
    this.deleteStrategyLogging = deleteStrategyLogging;
  }

  public SynapseIndexTypeOption getSynapseIndexType() {
    return synapseIndexType;
  }

  public void setSynapseIndexType(SynapseIndexTypeOption synapseIndexType) {
    this.synapseIndexType = synapseIndexType;
  }

  public PerformanceApiCountType getPerformanceApiCountType() {
    return performanceApiCountType;
  }

  public void setPerformanceApiCountType(
      PerformanceApiCountType performanceApiCountType) {
    this.performanceApiCountType = performanceApiCountType;
  }
}
