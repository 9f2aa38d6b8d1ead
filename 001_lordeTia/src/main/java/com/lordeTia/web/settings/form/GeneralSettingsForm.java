/*
 * Holds the values of a general settings page as a mutable bean: activity-log cleaning,
 * consistency checks, skipping failing records, temporary-table use, deletes, index and update
 * checks, timezone handling, directories, cluster node identity, schema auto-update and auditing.
 * Every field starts null, and each setter stores its argument as given, with no validation,
 * defaults or cross-field rules. Some fields hold domain and service types directly
 * (UseTmpTablesOption, DeleteType, ClusterNodeType), while on/off choices use EnabledDisabledEnum
 * or YesNoEnum. Any checking or conversion into stored settings has to happen in the code that
 * reads this form.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.domain.cluster.ClusterNodeType;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.service.mirror.db.DeleteType;

public class GeneralSettingsForm {
    /**
     * The cleaner flag, the database-cleanup flag and the day count are independent of each other,
     * so a day count may be set while the cleaner is disabled.
     */
    private EnabledDisabledEnum activityLogsCleanerEnabled;
    private YesNoEnum activityLogsCleanerCleanupDb;
    /**
     * Boxed, so an entry that was never made stays null; there is no range check, so zero or a
     * negative day count is stored as received.
     */
    private Integer activityLogsCleanerCleanupAfterInDays;
    private EnabledDisabledEnum consistencyCheckEnabled;
    /**
     * Kept separate from consistencyCheckEnabled, and either may be set without the other.
     */
    private YesNoEnum consistencyCheckIssueWarnings;
    private EnabledDisabledEnum skipFailingRecordsEnabled;
    /**
     * Null when nothing was entered; the limit is stored whether or not skipFailingRecordsEnabled
     * is on, and no bound is applied.
     */
    private Integer skipFailingRecordsLimit;
    private EnabledDisabledEnum dataTruncation;
    private EnabledDisabledEnum warnOnMissingColumns;
    /**
     * Held as the domain option type itself rather than as a form enum.
     */
    private UseTmpTablesOption cleanAndSyncToTmpTable;
    private EnabledDisabledEnum archivingSupport;
    /**
     * Service-layer type stored as is, and null when no choice was made.
     */
    private DeleteType deleteType;
    private YesNoEnum synchronizeIndexes;
    private YesNoEnum diffCheckUpdates;
    private YesNoEnum databaseCheckUpdates;
    /**
     * Raw text; nothing here parses it as a time zone, so an unknown zone name is kept unchanged.
     */
    private String mirrorDataTimezone;
    private YesNoEnum dataTypesWithTimezone;
    /**
     * Directory paths are plain strings, with no existence, permission or normalization check done
     * here.
     */
    private String attachmentsDir;
    private String backupsDir;
    private String activityLogsDir;
    /**
     * The cluster role and the node name are separate values and are not checked against each
     * other.
     */
    private ClusterNodeType clusterNodeType;
    private String clusterNodeName;
    /**
     * The two schema auto-update answers are independent yes/no values.
     */
    private YesNoEnum autoSchemaUpdateFillInDefaultValue;
    private YesNoEnum autoSchemaUpdateKeepDeletedColumns;
    private EnabledDisabledEnum auditErrorsAndWarnings;

    public EnabledDisabledEnum getActivityLogsCleanerEnabled() {
        return activityLogsCleanerEnabled;
    }

    public void setActivityLogsCleanerEnabled(EnabledDisabledEnum activityLogsCleanerEnabled) {
        this.activityLogsCleanerEnabled = activityLogsCleanerEnabled;
    }

    public YesNoEnum getActivityLogsCleanerCleanupDb() {
        return activityLogsCleanerCleanupDb;
    }

    public void setActivityLogsCleanerCleanupDb(YesNoEnum activityLogsCleanerCleanupDb) {
        this.activityLogsCleanerCleanupDb = activityLogsCleanerCleanupDb;
    }

    /**
     * Returns null when the day count was never set, so callers that unbox it to int must check
     * first.
     */
    public Integer getActivityLogsCleanerCleanupAfterInDays() {
        return activityLogsCleanerCleanupAfterInDays;
    }

    public void setActivityLogsCleanerCleanupAfterInDays(Integer activityLogsCleanerCleanupAfterInDays) {
        this.activityLogsCleanerCleanupAfterInDays = activityLogsCleanerCleanupAfterInDays;
    }

    public EnabledDisabledEnum getConsistencyCheckEnabled() {
        return consistencyCheckEnabled;
    }

    public void setConsistencyCheckEnabled(EnabledDisabledEnum consistencyCheckEnabled) {
        this.consistencyCheckEnabled = consistencyCheckEnabled;
    }

    public UseTmpTablesOption getCleanAndSyncToTmpTable() {
        return cleanAndSyncToTmpTable;
    }

    public void setCleanAndSyncToTmpTable(UseTmpTablesOption cleanAndSyncToTmpTable) {
        this.cleanAndSyncToTmpTable = cleanAndSyncToTmpTable;
    }

    /**
     * Returns the stored text unchanged, or null if it was never set.
     */
    public String getMirrorDataTimezone() {
        return mirrorDataTimezone;
    }

    public void setMirrorDataTimezone(String mirrorDataTimezone) {
        this.mirrorDataTimezone = mirrorDataTimezone;
    }

    public YesNoEnum getConsistencyCheckIssueWarnings() {
        return consistencyCheckIssueWarnings;
    }

    public void setConsistencyCheckIssueWarnings(YesNoEnum consistencyCheckIssueWarnings) {
        this.consistencyCheckIssueWarnings = consistencyCheckIssueWarnings;
    }

    public YesNoEnum getDataTypesWithTimezone() {
        return dataTypesWithTimezone;
    }

    public void setDataTypesWithTimezone(YesNoEnum dataTypesWithTimezone) {
        this.dataTypesWithTimezone = dataTypesWithTimezone;
    }

    public String getAttachmentsDir() {
        return attachmentsDir;
    }

    /**
     * Stores the path text as given; trailing separators and relative paths are not adjusted.
     */
    public void setAttachmentsDir(String attachmentsDir) {
        this.attachmentsDir = attachmentsDir;
    }

    public String getBackupsDir() {
        return backupsDir;
    }

    public void setBackupsDir(String backupsDir) {
        this.backupsDir = backupsDir;
    }

    public String getActivityLogsDir() {
        return activityLogsDir;
    }

    public void setActivityLogsDir(String activityLogsDir) {
        this.activityLogsDir = activityLogsDir;
    }

    public YesNoEnum getSynchronizeIndexes() {
        return synchronizeIndexes;
    }

    public void setSynchronizeIndexes(YesNoEnum synchronizeIndexes) {
        this.synchronizeIndexes = synchronizeIndexes;
    }

    public EnabledDisabledEnum getSkipFailingRecordsEnabled() {
        return skipFailingRecordsEnabled;
    }

    public void setSkipFailingRecordsEnabled(EnabledDisabledEnum skipFailingRecordsEnabled) {
        this.skipFailingRecordsEnabled = skipFailingRecordsEnabled;
    }

    /**
     * Follows the same null rule as the day count: unboxing a null limit throws
     * NullPointerException.
     */
    public Integer getSkipFailingRecordsLimit() {
        return skipFailingRecordsLimit;
    }

    /**
     * Stores the value as given, including null, zero or a negative number.
     */
    public void setSkipFailingRecordsLimit(Integer skipFailingRecordsLimit) {
        this.skipFailingRecordsLimit = skipFailingRecordsLimit;
    }

    public ClusterNodeType getClusterNodeType() {
        return clusterNodeType;
    }

    public void setClusterNodeType(ClusterNodeType clusterNodeType) {
        this.clusterNodeType = clusterNodeType;
    }

    public String getClusterNodeName() {
        return clusterNodeName;
    }

    public void setClusterNodeName(String clusterNodeName) {
        this.clusterNodeName = clusterNodeName;
    }

    public EnabledDisabledEnum getArchivingSupport() {
        return archivingSupport;
    }

    public void setArchivingSupport(EnabledDisabledEnum archivingSupport) {
        this.archivingSupport = archivingSupport;
    }

    public YesNoEnum getDiffCheckUpdates() {
        return diffCheckUpdates;
    }

    public void setDiffCheckUpdates(YesNoEnum diffCheckUpdates) {
        this.diffCheckUpdates = diffCheckUpdates;
    }

    public YesNoEnum getDatabaseCheckUpdates() {
        return databaseCheckUpdates;
    }

    public void setDatabaseCheckUpdates(YesNoEnum databaseCheckUpdates) {
        this.databaseCheckUpdates = databaseCheckUpdates;
    }

    public YesNoEnum getAutoSchemaUpdateFillInDefaultValue() {
        return autoSchemaUpdateFillInDefaultValue;
    }

    public void setAutoSchemaUpdateFillInDefaultValue(YesNoEnum autoSchemaUpdateFillInDefaultValue) {
        this.autoSchemaUpdateFillInDefaultValue = autoSchemaUpdateFillInDefaultValue;
    }

    public YesNoEnum getAutoSchemaUpdateKeepDeletedColumns() {
        return autoSchemaUpdateKeepDeletedColumns;
    }

    public void setAutoSchemaUpdateKeepDeletedColumns(YesNoEnum autoSchemaUpdateKeepDeletedColumns) {
        this.autoSchemaUpdateKeepDeletedColumns = autoSchemaUpdateKeepDeletedColumns;
    }

    /**
     * Null when no delete type was chosen.
     */
    public DeleteType getDeleteType() {
        return deleteType;
    }

    public void setDeleteType(DeleteType deleteType) {
        this.deleteType = deleteType;
    }

    public EnabledDisabledEnum getDataTruncation() {
        return dataTruncation;
    }

    public void setDataTruncation(EnabledDisabledEnum dataTruncation) {
        this.dataTruncation = dataTruncation;
    }

    public EnabledDisabledEnum getWarnOnMissingColumns() {
        return warnOnMissingColumns;
    }

    public void setWarnOnMissingColumns(EnabledDisabledEnum warnOnMissingColumns) {
        this.warnOnMissingColumns = warnOnMissingColumns;
    }

    /**
     * Returns null until a value is bound, like every getter here.
     */
    public EnabledDisabledEnum getAuditErrorsAndWarnings() {
        return auditErrorsAndWarnings;
    }

    public void setAuditErrorsAndWarnings(EnabledDisabledEnum auditErrorsAndWarnings) {
        this.auditErrorsAndWarnings = auditErrorsAndWarnings;
    }
}
