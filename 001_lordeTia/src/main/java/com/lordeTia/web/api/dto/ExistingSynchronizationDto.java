/*
 * Carries a synchronization's settings across the API: its source (table, view, attachment, backup
 * or archive), target mirror ids, columns, schedulers, priority and tags. Jackson leaves the
 * source fields out when they are null. It routes the auto schema update setting through custom
 * serializers under both a current and a deprecated property name. ensureBackwardsCompatibility
 * fills settings left null from fixed defaults and from values the caller passes in. It then moves
 * a mirror id that points at a file system endpoint from mirrorDbId to mirrorFsId.
 */
package com.lordeTia.web.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.dto.TagDto;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.web.api.dto.serializer.AutoSchemaUpdateDeserializer;
import com.lordeTia.web.api.dto.serializer.AutoSchemaUpdateSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class ExistingSynchronizationDto {
    private Long id;
    private String name;
    /**
     * The source fields from table to archiveAttachment are left out of the JSON when null. Which
     * of them are set decides the defaults in ensureBackwardsCompatibility: view drives
     * synchronizationType, the backup fields pick the incremental execution type, and the archive
     * fields pick the delete strategy.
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
    /**
     * Starts as an empty list rather than null, unlike columns, so the getter returns a list
     * unless a caller sets null.
     */
    private List<ColumnDto> columnsToExclude = new ArrayList<>();
    private boolean allowInheritedColumns;
    /**
     * Defaults to DISABLED. The current accessors and the deprecated
     * updateBeforeSynchronizationRun accessors both read and write this one field.
     */
    private AutoSchemaUpdate autoSchemaUpdate = AutoSchemaUpdate.DISABLED;
    private ReferenceFieldType referenceFieldType;
    private String encodedQuery;
    private DeleteType deleteStrategy;
    /**
     * New instances are active unless set otherwise.
     */
    private boolean active = true;
    private SchedulerDto scheduler;
    /**
     * Left out of the JSON when null. ensureBackwardsCompatibility still gives it the full-load
     * default execution type when it has none.
     */
    @Deprecated
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private SchedulerDto fullLoadScheduler;
    /**
     * Null until setAdditionalSchedulers or addAdditionalScheduler assigns a list, and left out of
     * the JSON while null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<SchedulerDto> additionalSchedulers;
    private SchedulerPriority schedulerPriority;
    private ViewSynchronizationType synchronizationType;
    private String masterTable;
    private String attachmentDirectory;
    private Integer retentionPeriod;
    private BackupFormat format;
    /**
     * ensureBackwardsCompatibility copies mirrorDbId and mirrorFsId from the caller only when both
     * are null. It may then move mirrorDbId into mirrorFsId.
     */
    private Long mirrorDbId;
    private Long mirrorFsId;
    private Set<TagDto> tags;

    public ExistingSynchronizationDto() {
    }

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

    public List<ColumnDto> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnDto> columns) {
        this.columns = columns;
    }

    public List<ColumnDto> getColumnsToExclude() {
        return columnsToExclude;
    }

    public void setColumnsToExclude(List<ColumnDto> columnsToExclude) {
        this.columnsToExclude = columnsToExclude;
    }

    public boolean isAllowInheritedColumns() {
        return allowInheritedColumns;
    }

    public void setAllowInheritedColumns(boolean allowInheritedColumns) {
        this.allowInheritedColumns = allowInheritedColumns;
    }

    /**
     * Exposes the same autoSchemaUpdate value under the older property name with the same
     * serializer, so JSON written from this class carries the value under both names.
     */
    @Deprecated
    @JsonSerialize(using = AutoSchemaUpdateSerializer.class)
    public AutoSchemaUpdate getUpdateBeforeSynchronizationRun() {
        return autoSchemaUpdate;
    }

    /**
     * Both property names set the same field, so when a payload holds both, the one Jackson reads
     * last wins.
     */
    @Deprecated
    @JsonDeserialize(using = AutoSchemaUpdateDeserializer.class)
    public void setUpdateBeforeSynchronizationRun(AutoSchemaUpdate autoSchemaUpdate) {
        this.autoSchemaUpdate = autoSchemaUpdate;
    }

    @JsonSerialize(using = AutoSchemaUpdateSerializer.class)
    public AutoSchemaUpdate getAutoSchemaUpdate() {
        return autoSchemaUpdate;
    }

    @JsonDeserialize(using = AutoSchemaUpdateDeserializer.class)
    public void setAutoSchemaUpdate(AutoSchemaUpdate autoSchemaUpdate) {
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
     * May return null, because no list is created until a scheduler is set or added.
     */
    public List<SchedulerDto> getAdditionalSchedulers() {
        return additionalSchedulers;
    }

    /**
     * Creates the list lazily. An empty list passed earlier through setAdditionalSchedulers is
     * also replaced, so the caller's empty list does not receive this scheduler.
     */
    public void addAdditionalScheduler(SchedulerDto scheduler){
        if (CollectionUtils.isEmpty(additionalSchedulers)) {
            additionalSchedulers = new ArrayList<>();
        }
        additionalSchedulers.add(scheduler);
    }

    @Deprecated
    public SchedulerDto getFullLoadScheduler() {
        return fullLoadScheduler;
    }

    /**
     * Please do not set this property.
     */
    @Deprecated
    public void setFullLoadScheduler(SchedulerDto fullLoadScheduler) {
        this.fullLoadScheduler = fullLoadScheduler;
    }

    public void setAdditionalSchedulers(List<SchedulerDto> additionalSchedulers) {
        this.additionalSchedulers = additionalSchedulers;
    }

    public SchedulerPriority getSchedulerPriority() {
        return schedulerPriority;
    }

    public void setSchedulerPriority(SchedulerPriority schedulerPriority) {
        this.schedulerPriority = schedulerPriority;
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

    public Integer getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(Integer retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public BackupFormat getFormat() {
        return format;
    }

    public void setFormat(BackupFormat format) {
        this.format = format;
    }

    public Long getMirrorDbId() {
        return mirrorDbId;
    }

    public void setMirrorDbId(Long mirrorDbId) {
        this.mirrorDbId = mirrorDbId;
    }

    public Long getMirrorFsId() {
        return mirrorFsId;
    }

    public void setMirrorFsId(Long mirrorFsId) {
        this.mirrorFsId = mirrorFsId;
    }

    public Set<TagDto> getTags() {
        return tags;
    }

    public void setTags(Set<TagDto> tags) {
        this.tags = tags;
    }

    /**
     * This method fills missing values required by advanced synchronization settings, if not set
     *
     */
    public void ensureBackwardsCompatibility(ReferenceFieldType currentReferenceFieldType,
                                             Long currentMirrorDbId, Long currentMirrorFsId, List<MirrorDbInfo> mirrorDbInfos) {

        // A view with no synchronization type gets FULL. When view is null, the type is left as it
        // is.
        if (this.view != null && this.synchronizationType == null) {
            this.synchronizationType = ViewSynchronizationType.FULL;
        }

        // Each additional scheduler without an execution type gets the full-load default.
        // emptyIfNull lets a null list count as no schedulers.
        ListUtils.emptyIfNull(additionalSchedulers).stream()
                .filter(additionalScheduler -> additionalScheduler.getExecutionType() == null)
                .forEach(additionalScheduler -> additionalScheduler.setExecutionType(LoadExecutionType.getFullLoadDefault()));

        // The deprecated full-load scheduler gets the same full-load default when its type is
        // missing.
        if (this.fullLoadScheduler != null && this.fullLoadScheduler.getExecutionType() == null)
            this.fullLoadScheduler.setExecutionType(LoadExecutionType.getFullLoadDefault());

        // The flag is true whenever the main scheduler exists and its execution type is not an
        // incremental type. So a null type and any non-incremental type are both replaced. With no
        // scheduler the flag is false and nothing is touched.
        boolean incLoadExecutionTypeIsNull = this.scheduler != null && !LoadExecutionType.getIncrementalExecutionTypes().contains(this.scheduler.getExecutionType());
        // Synchronizations with a backup or backup attachment get the incremental backup default;
        // all others get the plain incremental default.
        if (this.backup != null || this.backupAttachment != null) {
            if (incLoadExecutionTypeIsNull) this.scheduler.setExecutionType(LoadExecutionType.getIncrementalBackupDefault());
        } else {
            if (incLoadExecutionTypeIsNull) this.scheduler.setExecutionType(LoadExecutionType.getIncrementalDefault());
        }

        // Priority falls back to NORMAL, and referenceFieldType falls back to the caller's current
        // value.
        if (this.schedulerPriority == null) this.schedulerPriority = SchedulerPriority.NORMAL;
        if (this.referenceFieldType == null) this.referenceFieldType = currentReferenceFieldType;
        // The two mirror ids are taken from the caller as a pair, and only when neither is set. A
        // DTO carrying only mirrorFsId 3 keeps mirrorDbId null even if currentMirrorDbId is 5.
        if (this.mirrorDbId == null && this.mirrorFsId == null) {
            this.mirrorDbId = currentMirrorDbId;
            this.mirrorFsId = currentMirrorFsId;
        }

        // Runs after the fallback, so a currentMirrorDbId copied in that points at a file system
        // endpoint is moved as well.
        switchDatabaseWithFileSystem(mirrorDbInfos);

        // If an archive is set and no delete strategy is present, default the strategy to none
        if (this.archive != null || this.archiveAttachment != null) {
            if (this.deleteStrategy == null) this.deleteStrategy = DeleteType.NONE;
        }
    }

    /**
     * Moves the id from mirrorDbId to mirrorFsId when it points to a file system endpoint.
     */
    private void switchDatabaseWithFileSystem(List<MirrorDbInfo> mirrorDbInfos) {
        // With no mirrorDbId there is nothing to move. Past this check mirrorDbInfos must be
        // non-null, since stream() is called on it.
        if (mirrorDbId == null) return;

        // Looks for the info whose id equals mirrorDbId. If that endpoint is FILE_SYSTEM, the id
        // moves to mirrorFsId, overwriting any value there. For example, mirrorDbId 7 with info
        // (7, FILE_SYSTEM) ends as mirrorDbId null and mirrorFsId 7. An id missing from the list,
        // or a non-file-system endpoint, leaves both ids unchanged.
        mirrorDbInfos.stream()
                .filter(info -> Objects.equals(mirrorDbId, info.id()))
                .filter(info -> info.endpointType() == EndpointType.FILE_SYSTEM)
                .findFirst()
                .ifPresent(info -> {
                    mirrorFsId = mirrorDbId;
                    mirrorDbId = null;
                });
    }

    @Override
    public String toString() {
        // Prints the main scheduler under the label schedulerList, and leaves out
        // fullLoadScheduler and mirrorFsId.
        return "ExistingSynchronizationDto{" +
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
                ", columnsToExclude=" + columnsToExclude +
                ", allowInheritedColumns=" + allowInheritedColumns +
                ", autoSchemaUpdate=" + autoSchemaUpdate +
                ", referenceFieldType=" + referenceFieldType +
                ", encodedQuery='" + encodedQuery + '\'' +
                ", deleteStrategy=" + deleteStrategy +
                ", active=" + active +
                ", schedulerList=" + scheduler +
                ", additionalSchedulers=" + additionalSchedulers +
                ", schedulerPriority=" + schedulerPriority +
                ", synchronizationType=" + synchronizationType +
                ", masterTable='" + masterTable + '\'' +
                ", attachmentDirectory='" + attachmentDirectory + '\'' +
                ", retentionPeriod=" + retentionPeriod +
                ", format=" + format +
                ", mirrorDbId=" + mirrorDbId +
                ", tags=" + tags +
                '}';
    }
}
