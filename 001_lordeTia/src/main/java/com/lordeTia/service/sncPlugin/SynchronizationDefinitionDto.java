/*
 * Carries one synchronization definition as a Jackson-mapped data object. It holds the source
 * table, view, attachment, backup or archive names, the mirror target and columns, delete and
 * reference handling, schedulers, and backup and retention settings. Most members are plain
 * accessors, and the logic sits in a few helpers. getFullLoadScheduler supplies a manual
 * clean-and-synchronize scheduler when there is no additional scheduler, and
 * addAdditionalScheduler creates the list on demand. ensureBackwardsCompatibility fills in a
 * synchronization type for view definitions that lack one. A deprecated accessor pair maps the
 * updateBeforeSynchronizationRun property name onto the auto-schema-update flag.
 */
package com.lordeTia.service.sncPlugin;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.collections.ListUtils;
import com.lordeTia.web.api.dto.ColumnDto;
import com.lordeTia.web.api.dto.SchedulerDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class SynchronizationDefinitionDto {

    private Long id;
    private String name;
    /**
     * This field and the six source fields below it are left out of serialized JSON when null, so
     * the output shows only the source kinds a definition actually sets.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String table;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String view;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String attachment;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String backup;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String backupAttachment;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String archive;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String archiveAttachment;
    private String mirrorTable;
    private List<ColumnDto> columns;
    private boolean allowInheritedColumns;
    private boolean autoSchemaUpdate;
    private ReferenceFieldType referenceFieldType;
    private String encodedQuery;
    private DeleteType deleteStrategy;
    /**
     * Defaults to true, so a definition deserialized without an active value is treated as active.
     */
    private boolean active = true;
    private SchedulerDto scheduler;
    /**
     * getFullLoadScheduler reads only the first element of this list. It stays null until it is
     * set or until addAdditionalScheduler creates it.
     */
    private List<SchedulerDto> additionalSchedulers;
    private ViewSynchronizationType synchronizationType;
    private String masterTable;
    private String attachmentDirectory;
    /**
     * Serialized as a year-month-day hour:minute:second string rather than a number. The
     * annotation sets no timezone, so the mapper's configured default applies.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private Date created;
    private Integer retentionPeriod;
    private String backupDirectory;
    private BackupFormat backupFormat;
    private String createdBy;
    private SchedulerPriority schedulerPriority;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getMirrorTable() {
        return mirrorTable;
    }

    public void setMirrorTable(String mirrorTable) {
        this.mirrorTable = mirrorTable;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getBackup() {
        return backup;
    }

    public void setBackup(String backup) {
        this.backup = backup;
    }

    public String getBackupAttachment() {
        return backupAttachment;
    }

    public void setBackupAttachment(String backupAttachment) {
        this.backupAttachment = backupAttachment;
    }

    public List<ColumnDto> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnDto> columns) {
        this.columns = columns;
    }

    public boolean isAllowInheritedColumns() {
        return allowInheritedColumns;
    }

    public void setAllowInheritedColumns(boolean allowInheritedColumns) {
        this.allowInheritedColumns = allowInheritedColumns;
    }

    /**
     * Reads the same field as isAutoSchemaUpdate, so serialization emits both property names
     * carrying one value.
     */
    @Deprecated
    public boolean isUpdateBeforeSynchronizationRun() {
        return autoSchemaUpdate;
    }

    /**
     * Writes the auto-schema-update field, so input using either property name sets it; if both
     * names appear, the one read last wins.
     */
    @Deprecated
    public void setUpdateBeforeSynchronizationRun(boolean updateBeforeSynchronizationRun) {
        this.autoSchemaUpdate = updateBeforeSynchronizationRun;
    }

    public boolean isAutoSchemaUpdate() {
        return autoSchemaUpdate;
    }

    public void setAutoSchemaUpdate(boolean autoSchemaUpdate) {
        this.autoSchemaUpdate = autoSchemaUpdate;
    }

    public ReferenceFieldType getReferenceFieldType() {
        return referenceFieldType;
    }

    public void setReferenceFieldType(ReferenceFieldType referenceFieldType) {
        this.referenceFieldType = referenceFieldType;
    }

    public String getEncodedQuery() {
        return encodedQuery;
    }

    public void setEncodedQuery(String encodedQuery) {
        this.encodedQuery = encodedQuery;
    }

    public DeleteType getDeleteStrategy() {
        return deleteStrategy;
    }

    public void setDeleteStrategy(DeleteType deleteStrategy) {
        this.deleteStrategy = deleteStrategy;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public SchedulerDto getScheduler() {
        return scheduler;
    }

    public void setScheduler(SchedulerDto scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Returns the first additional scheduler when ListUtils.firstOrNull yields one. Otherwise it
     * returns a new manual scheduler with id 0, a begin date of now and clean-and-synchronize
     * execution. That fallback is rebuilt on every call and never stored, so edits to it are lost
     * and each call gets a fresh begin date.
     */
    public SchedulerDto getFullLoadScheduler() {
        SchedulerDto schedulerDto = ListUtils.firstOrNull(additionalSchedulers);
        if (schedulerDto == null) {
            schedulerDto = new SchedulerDto();
            schedulerDto.setType(SchedulerDefinitionType.MANUALLY);
            schedulerDto.setBeginDate(new Date());
            schedulerDto.setId(0L);
            schedulerDto.setExecutionType(LoadExecutionType.CLEAN_AND_SYNCHRONIZE);
        }
        return schedulerDto;
    }

    public List<SchedulerDto> getAdditionalSchedulers() {
        return additionalSchedulers;
    }

    public void setAdditionalSchedulers(List<SchedulerDto> additionalSchedulers) {
        this.additionalSchedulers = additionalSchedulers;
    }

    public void addAdditionalScheduler(SchedulerDto additionalScheduler) {
        // CollectionUtils.isEmpty is true for null and for an empty list. Either case, including a
        // list passed in through the setter, is replaced by a new ArrayList before the add.
        if (CollectionUtils.isEmpty(additionalSchedulers)) {
            additionalSchedulers = new ArrayList<>();
        }
        additionalSchedulers.add(additionalScheduler);
    }

    public ViewSynchronizationType getSynchronizationType() {
        return synchronizationType;
    }

    public void setSynchronizationType(ViewSynchronizationType synchronizationType) {
        this.synchronizationType = synchronizationType;
    }

    public String getMasterTable() {
        return masterTable;
    }

    public void setMasterTable(String masterTable) {
        this.masterTable = masterTable;
    }

    public String getAttachmentDirectory() {
        return attachmentDirectory;
    }

    public void setAttachmentDirectory(String attachmentDirectory) {
        this.attachmentDirectory = attachmentDirectory;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Integer getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(Integer retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public String getBackupDirectory() {
        return backupDirectory;
    }

    public void setBackupDirectory(String backupDirectory) {
        this.backupDirectory = backupDirectory;
    }

    public BackupFormat getBackupFormat() {
        return backupFormat;
    }

    public void setBackupFormat(BackupFormat backupFormat) {
        this.backupFormat = backupFormat;
    }

    public SchedulerPriority getSchedulerPriority() {
        return schedulerPriority;
    }

    public void setSchedulerPriority(SchedulerPriority schedulerPriority) {
        this.schedulerPriority = schedulerPriority;
    }

    public String getArchive() {
        return archive;
    }

    public void setArchive(String archive) {
        this.archive = archive;
    }

    public String getArchiveAttachment() {
        return archiveAttachment;
    }

    public void setArchiveAttachment(String archiveAttachment) {
        this.archiveAttachment = archiveAttachment;
    }

    /**
     * Gives a view-based definition with no synchronization type the FULL type. Definitions
     * without a view, or with a type already set, are left unchanged. Call this after
     * deserialization and before anything reads synchronizationType.
     */
    public void ensureBackwardsCompatibility() {
        if (view != null && synchronizationType == null) {
            synchronizationType = ViewSynchronizationType.FULL;
        }
    }

    @Override
    public String toString() {
        // Prints every field, including the raw additional scheduler list rather than the fallback
        // that getFullLoadScheduler builds. Columns and the encoded query are printed in full, so
        // a logged definition can be long.
        return "SynchronizationDefinitionDto{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", table='" + table + '\'' +
                ", view='" + view + '\'' +
                ", attachment='" + attachment + '\'' +
                ", backup='" + backup + '\'' +
                ", backupAttachment='" + backupAttachment + '\'' +
                ", archive='" + archive + '\'' +
                ", archiveAttachment='" + archiveAttachment + '\'' +
                ", mirrorTable='" + mirrorTable + '\'' +
                ", columns=" + columns +
                ", allowInheritedColumns=" + allowInheritedColumns +
                ", autoSchemaUpdate=" + autoSchemaUpdate +
                ", referenceFieldType=" + referenceFieldType +
                ", encodedQuery='" + encodedQuery + '\'' +
                ", deleteStrategy=" + deleteStrategy +
                ", active=" + active +
                ", scheduler=" + scheduler +
                ", additionalSchedulers=" + additionalSchedulers +
                ", synchronizationType=" + synchronizationType +
                ", masterTable='" + masterTable + '\'' +
                ", attachmentDirectory='" + attachmentDirectory + '\'' +
                ", created=" + created +
                ", retentionPeriod=" + retentionPeriod +
                ", backupDirectory='" + backupDirectory + '\'' +
                ", backupFormat=" + backupFormat +
                ", createdBy='" + createdBy + '\'' +
                ", schedulerPriority='" + schedulerPriority + '\'' +
                '}';
    }
}
