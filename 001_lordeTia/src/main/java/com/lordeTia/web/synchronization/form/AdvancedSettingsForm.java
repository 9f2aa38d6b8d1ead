/*
 * Mutable holder for the advanced options of one synchronization, filled through its setters (one
 * of them marked for Jackson) and read back through matching getters. No field has a default, so
 * each stays null until set, and no setter validates, converts or cross-checks values. Option
 * values use several distinct enum types, and the batch sizes and the start offset are kept as raw
 * text.
 */
package com.lordeTia.web.synchronization.form;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm;
import com.lordeTia.domain.synchronization.options.AttachmentsDirNamingStrategy;
import com.lordeTia.domain.synchronization.options.AttachmentsFileNamingStrategy;
import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;
import com.lordeTia.domain.synchronization.options.RecordsDelete;
import com.lordeTia.domain.synchronization.options.SynapseIndexTypeOption;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.settings.form.PropertyEnum;
import com.lordeTia.web.settings.form.SyncOptionEnum;

/**
 * Advanced settings of synchronization
 *
 */
public class AdvancedSettingsForm {

    /**
     * SyncOptionEnum is shared with archivePluginAllowed, truncationAllowed,
     * warningOnMissingColumnsAllowed, countEnabled and readReplicaState.
     */
    private SyncOptionEnum consistencyCheckAllowed;

    private SyncOptionEnum archivePluginAllowed;

    /**
     * PropertyEnum is a separate type from SyncOptionEnum and is also used by the two update-check
     * options and the two auto-schema-update options, so a value cannot be moved between the two
     * groups without conversion.
     */
    private PropertyEnum indexReplicationAllowed;

    private EnabledDisabledEnum downloadAllUpdatedRecords;

    /**
     * Column name as free text; nothing here checks that such a column exists or that the value is
     * non-empty.
     */
    private String incrementalColumn;

    private PropertyEnum diffCheckUpdates;

    private PropertyEnum databaseCheckUpdates;

    /**
     * Held as a String, not a number: "30", " 30 " and "abc" are all stored unchanged, so whoever
     * reads it must parse and range-check it.
     */
    private String startOffsetInSeconds;

    /**
     * Like recordBatchSize below, this is a raw String with no parsing, so an empty string and
     * null are different stored values.
     */
    private String keyBatchSize;

    private String recordBatchSize;

    /**
     * With autoSchemaUpdateKeepDeletedColumns, forms a pair of PropertyEnum options that are set
     * independently of each other.
     */
    private PropertyEnum autoSchemaUpdateFillInDefaultValue;

    private PropertyEnum autoSchemaUpdateKeepDeletedColumns;

    private RecordsDelete recordsDelete;

    /**
     * A single String rather than a collection; if it lists several columns, this class does not
     * split them.
     */
    private String customColumnsToPreserve;

    private SyncOptionEnum truncationAllowed;

    private SyncOptionEnum warningOnMissingColumnsAllowed;

    private SyncOptionEnum countEnabled;

    /**
     * Directory text is taken as is, with no path normalisation or existence check here.
     */
    private String attachmentRecordDir;

    /**
     * The directory naming, file naming and algorithm options for attachments are three
     * independent enums, and this class enforces no combination between them.
     */
    private AttachmentsDirNamingStrategy attachmentsDirNamingStrategy;

    private AttachmentsFileNamingStrategy attachmentsFileNamingStrategy;

    private AttachmentsAlgorithm attachmentsAlgorithm;

    private UseTmpTablesOption useTmpTables;

    /**
     * readReplicaState and readReplicaName are set separately, so a name can be stored whatever
     * the state, and vice versa.
     */
    private SyncOptionEnum readReplicaState;

    private String readReplicaName;

    private LogLevel logLevel;

    private SynapseIndexTypeOption synapseIndexType;

    private PerformanceApiCountType performanceApiCountType;

    /**
     * Getters return the stored value directly, so an option that was never set comes back as null
     * rather than a default.
     */
    public SyncOptionEnum getConsistencyCheckAllowed() {
        return consistencyCheckAllowed;
    }

    public void setConsistencyCheckAllowed(SyncOptionEnum consistencyCheckAllowed) {
        this.consistencyCheckAllowed = consistencyCheckAllowed;
    }

    public EnabledDisabledEnum getDownloadAllUpdatedRecords() {
        return downloadAllUpdatedRecords;
    }

    /**
     * Explicitly marks this method as the Jackson setter for the "downloadAllUpdatedRecords"
     * property; the other setters are picked up through Jackson's default bean-naming rules.
     */
    @JsonSetter
    public void setDownloadAllUpdatedRecords(EnabledDisabledEnum downloadAllUpdatedRecords) {
        this.downloadAllUpdatedRecords = downloadAllUpdatedRecords;
    }

    public String getIncrementalColumn() {
        return incrementalColumn;
    }

    public void setIncrementalColumn(String incrementalColumn) {
        this.incrementalColumn = incrementalColumn;
    }

    public PropertyEnum getDiffCheckUpdates() {
        return diffCheckUpdates;
    }

    public void setDiffCheckUpdates(PropertyEnum diffCheckUpdates) {
        this.diffCheckUpdates = diffCheckUpdates;
    }

    public PropertyEnum getDatabaseCheckUpdates() {
        return databaseCheckUpdates;
    }

    public void setDatabaseCheckUpdates(PropertyEnum databaseCheckUpdates) {
        this.databaseCheckUpdates = databaseCheckUpdates;
    }

    public SyncOptionEnum getArchivePluginAllowed() {
        return archivePluginAllowed;
    }

    public void setArchivePluginAllowed(SyncOptionEnum archivePluginAllowed) {
        this.archivePluginAllowed = archivePluginAllowed;
    }

    public String getStartOffsetInSeconds() {
        return startOffsetInSeconds;
    }

    public void setStartOffsetInSeconds(String startOffsetInSeconds) {
        this.startOffsetInSeconds = startOffsetInSeconds;
    }

    public PropertyEnum getAutoSchemaUpdateFillInDefaultValue() {
        return autoSchemaUpdateFillInDefaultValue;
    }

    public void setAutoSchemaUpdateFillInDefaultValue(PropertyEnum autoSchemaUpdateFillInDefaultValue) {
        this.autoSchemaUpdateFillInDefaultValue = autoSchemaUpdateFillInDefaultValue;
    }

    public PropertyEnum getAutoSchemaUpdateKeepDeletedColumns() {
        return autoSchemaUpdateKeepDeletedColumns;
    }

    public void setAutoSchemaUpdateKeepDeletedColumns(PropertyEnum autoSchemaUpdateKeepDeletedColumns) {
        this.autoSchemaUpdateKeepDeletedColumns = autoSchemaUpdateKeepDeletedColumns;
    }

    public RecordsDelete getRecordsDelete() {
        return recordsDelete;
    }

    /**
     * Replaces the RecordsDelete choice; null is accepted and clears it.
     */
    public void setRecordsDelete(RecordsDelete recordsDelete) {
        this.recordsDelete = recordsDelete;
    }

    public String getCustomColumnsToPreserve() {
        return customColumnsToPreserve;
    }

    public void setCustomColumnsToPreserve(String customColumnsToPreserve) {
        this.customColumnsToPreserve = customColumnsToPreserve;
    }

    public SyncOptionEnum getTruncationAllowed() {
        return truncationAllowed;
    }

    public void setTruncationAllowed(SyncOptionEnum truncationAllowed) {
        this.truncationAllowed = truncationAllowed;
    }

    public SyncOptionEnum getWarningOnMissingColumnsAllowed() {
        return warningOnMissingColumnsAllowed;
    }

    public void setWarningOnMissingColumnsAllowed(SyncOptionEnum warningOnMissingColumnsAllowed) {
        this.warningOnMissingColumnsAllowed = warningOnMissingColumnsAllowed;
    }

    public SyncOptionEnum getCountEnabled() {
        return countEnabled;
    }

    public void setCountEnabled(SyncOptionEnum countEnabled) {
        this.countEnabled = countEnabled;
    }

    public String getAttachmentRecordDir() {
        return attachmentRecordDir;
    }

    public void setAttachmentRecordDir(String attachmentRecordDir) {
        this.attachmentRecordDir = attachmentRecordDir;
    }

    public AttachmentsDirNamingStrategy getAttachmentsDirNamingStrategy() {
        return attachmentsDirNamingStrategy;
    }

    public void setAttachmentsDirNamingStrategy(AttachmentsDirNamingStrategy attachmentsDirNamingStrategy) {
        this.attachmentsDirNamingStrategy = attachmentsDirNamingStrategy;
    }

    public AttachmentsFileNamingStrategy getAttachmentsFileNamingStrategy() {
        return attachmentsFileNamingStrategy;
    }

    public void setAttachmentsFileNamingStrategy(AttachmentsFileNamingStrategy attachmentsFileNamingStrategy) {
        this.attachmentsFileNamingStrategy = attachmentsFileNamingStrategy;
    }

    public AttachmentsAlgorithm getAttachmentsAlgorithm() {
        return attachmentsAlgorithm;
    }

    public void setAttachmentsAlgorithm(AttachmentsAlgorithm attachmentsAlgorithm) {
        this.attachmentsAlgorithm = attachmentsAlgorithm;
    }

    public UseTmpTablesOption getUseTmpTables() {
        return useTmpTables;
    }

    public void setUseTmpTables(UseTmpTablesOption useTmpTables) {
        this.useTmpTables = useTmpTables;
    }

    public SyncOptionEnum getReadReplicaState() {
        return readReplicaState;
    }

    public void setReadReplicaState(SyncOptionEnum readReplicaState) {
        this.readReplicaState = readReplicaState;
    }

    public String getReadReplicaName() {
        return readReplicaName;
    }

    public void setReadReplicaName(String readReplicaName) {
        this.readReplicaName = readReplicaName;
    }

    public PropertyEnum getIndexReplicationAllowed() {
        return indexReplicationAllowed;
    }

    public void setIndexReplicationAllowed(PropertyEnum indexReplicationAllowed) {
        this.indexReplicationAllowed = indexReplicationAllowed;
    }

    public String getKeyBatchSize() {
        return keyBatchSize;
    }

    /**
     * Accepts any text, including null or "0"; whether a zero or negative size is allowed is not
     * decided here.
     */
    public void setKeyBatchSize(String keyBatchSize) {
        this.keyBatchSize = keyBatchSize;
    }

    public String getRecordBatchSize() {
        return recordBatchSize;
    }

    public void setRecordBatchSize(String recordBatchSize) {
        this.recordBatchSize = recordBatchSize;
    }

    /**
     * The log level is held on the form as an enum, and the form does not apply it to any logger
     * itself.
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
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

    public void setPerformanceApiCountType(PerformanceApiCountType performanceApiCountType) {
        this.performanceApiCountType = performanceApiCountType;
    }

}
