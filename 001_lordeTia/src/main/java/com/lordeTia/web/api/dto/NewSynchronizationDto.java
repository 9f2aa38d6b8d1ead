/*
 * Carries the settings for a new synchronization as JSON: source names, mirror target, columns,
 * schedulers, retention and endpoint ids, all reached through plain accessors. Which source
 * strings are set decides the workflow: backup or backupAttachment marks a backup, archive or
 * archiveAttachment an archive, attachment an attachment, and view a view. Given the known mirror
 * endpoints, ensureBackwardsCompatibility fills missing defaults in place, chooses an execution
 * type for each held scheduler and resolves mirrorDbId and mirrorFsId. It changes this object and
 * the SchedulerDto instances it holds, rather than building new ones.
 */
package com.lordeTia.web.api.dto;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.lang.ObjectUtils;
import com.lordeTia.web.api.dto.serializer.AutoSchemaUpdateDeserializer;
import com.lordeTia.web.api.dto.serializer.AutoSchemaUpdateSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class NewSynchronizationDto {

    private String name;
    /**
     * Workflow markers read by the defaulting methods below, where null means the option is
     * absent. Backup wins over attachment when endpoints are chosen, and over archive when the
     * scheduler default is chosen.
     */
    private String table, view, attachment, backup, backupAttachment, archive, archiveAttachment;
    private DataFormatDto dataFormat;
    private String mirrorTable;
    /**
     * Unlike columnsToExclude, columns has no initial value and stays null when the payload omits
     * it.
     */
    private List<ColumnDto> columns;
    /**
     * Starts as an empty list, so a payload without this key means no exclusions instead of null;
     * setColumnsToExclude can still store null.
     */
    private List<ColumnDto> columnsToExclude = new ArrayList<>();
    private String localDir;
    private boolean allowInheritedColumns = false;
    /**
     * Defaults to DISABLED. Both the autoSchemaUpdate accessors and the deprecated
     * updateBeforeSynchronizationRun accessors read and write this one field.
     */
    private AutoSchemaUpdate autoSchemaUpdate = AutoSchemaUpdate.DISABLED;
    private ReferenceFieldType referenceFieldType;
    private String encodedQuery;
    private DeleteType deleteStrategy;
    /**
     * New synchronizations are active unless the request says otherwise, while runImmediately and
     * allowInheritedColumns start as false.
     */
    private boolean active = true;
    private boolean runImmediately = false;
    private SchedulerDto scheduler;
    @Deprecated
    private SchedulerDto fullLoadScheduler;
    /**
     * May be null; the defaulting code treats null as an empty list.
     */
    private List<SchedulerDto> additionalSchedulers;
    private SchedulerPriority schedulerPriority;
    private ViewSynchronizationType synchronizationType;
    private String masterTable;
    private Integer retentionPeriod;
    private BackupFormat format;
    /**
     * Starts as NOT_AVAILABLE rather than null.
     */
    private Rotation rotation = Rotation.NOT_AVAILABLE;
    /**
     * Endpoint ids resolved by ensureBackwardsCompatibility, which moves a file-system id found in
     * mirrorDbId over to mirrorFsId.
     */
    private Long mirrorDbId;
    private Long mirrorFsId;
    private Set<TagEntity> tags;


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

    public String getMirrorTable() {
        return mirrorTable;
    }

    public void setMirrorTable(String mirrorTable) {
        this.mirrorTable = mirrorTable;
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
     * Deprecated alias of {@link #getAutoSchemaUpdate()}.
     */
    @Deprecated
    @JsonSerialize(using = AutoSchemaUpdateSerializer.class)
    public AutoSchemaUpdate getUpdateBeforeSynchronizationRun() {
        // Uses the same serializer as getAutoSchemaUpdate, so both JSON properties show the same
        // value.
        return autoSchemaUpdate;
    }

    @Deprecated
    @JsonDeserialize(using = AutoSchemaUpdateDeserializer.class)
    public void setUpdateBeforeSynchronizationRun(AutoSchemaUpdate updateBeforeSynchronizationRun) {
        // Writes the shared field, so when a payload carries both property names, the one applied
        // last wins.
        this.autoSchemaUpdate = updateBeforeSynchronizationRun;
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

    public boolean isRunImmediately() {
        return runImmediately;
    }

    public void setRunImmediately(boolean runImmediately) {
        this.runImmediately = runImmediately;
    }

    public SchedulerDto getScheduler() {
        return scheduler;
    }

    public void setScheduler(SchedulerDto scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * @deprecated since 5.6.0
     */
    @Deprecated(since = "5.6.0")
    public SchedulerDto getFullLoadScheduler() {
        return fullLoadScheduler;
    }

    /**
     * @deprecated since 5.6.0
     */
    @Deprecated(since = "5.6.0")
    public void setFullLoadScheduler(SchedulerDto fullLoadScheduler) {
        this.fullLoadScheduler = fullLoadScheduler;
    }

    public List<SchedulerDto> getAdditionalSchedulers() {
        return additionalSchedulers;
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

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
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

    public DataFormatDto getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormatDto dataFormat) {
        this.dataFormat = dataFormat;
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

    public Rotation getRotation() {
        return rotation;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public List<ColumnDto> getColumnsToExclude() {
        return columnsToExclude;
    }

    public void setColumnsToExclude(List<ColumnDto> columnsToExclude) {
        this.columnsToExclude = columnsToExclude;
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

    public Set<TagEntity> getTags() {
        return tags;
    }

    public void setTags(Set<TagEntity> tags) {
        this.tags = tags;
    }

    //=====================================================================================================================
    // BACKWARDS COMPATIBILITY CODE BELOW
    //=====================================================================================================================

    /**
     * Brings the data in this object to the format of newly defined data by filling in missing defaults.
     */
    public void ensureBackwardsCompatibility(List<MirrorDbInfo> mirrorDbInfos) {
        // Order matters: switchDatabaseWithFileSystem runs after setDefaultDbIs. A file-system id
        // given as mirrorDbId is then copied into mirrorFsId and cleared from mirrorDbId, after
        // the defaults have been chosen; an attachment workflow gets the primary database instead.
        setSynchronizationTypeForView();
        // Each scheduler step fills only a missing execution type. A type that is already chosen
        // is kept.
        setFullLoadSchedulerExecutionType();
        setAdditionalSchedulersExecutionType();
        setDefaultSchedulerExecutionType();
        setSchedulerPriority();
        setDefaultDbIs(mirrorDbInfos);
        switchDatabaseWithFileSystem(mirrorDbInfos);
        setDefaultDeleteStrategyOfArchiveWorkflow();
    }

    /**
     * An archive workflow without an explicit strategy gets DeleteType.NONE. A given strategy, and
     * every workflow that is not an archive, is left untouched.
     */
    private void setDefaultDeleteStrategyOfArchiveWorkflow() {
        if ((archive != null || archiveAttachment != null) && deleteStrategy == null) {
            deleteStrategy = DeleteType.NONE;
        }
    }

    /**
     * A view with no chosen type is synchronized FULL. A request without a view keeps a null type.
     */
    private void setSynchronizationTypeForView() {
        if (this.view != null && this.synchronizationType == null) {
            this.synchronizationType = ViewSynchronizationType.FULL;
        }
    }

    private void setFullLoadSchedulerExecutionType() {
        if (this.fullLoadScheduler != null && this.fullLoadScheduler.getExecutionType() == null) {
            this.fullLoadScheduler.setExecutionType(LoadExecutionType.getFullLoadDefault());
        }
    }

    private void setAdditionalSchedulersExecutionType() {
        // emptyIfNull lets a request without additional schedulers pass. Each scheduler lacking a
        // type gets the full-load default, like the legacy full-load scheduler.
        ListUtils.emptyIfNull(additionalSchedulers).forEach(additionalScheduler -> {
            if (additionalScheduler.getExecutionType() == null) {
                additionalScheduler.setExecutionType(LoadExecutionType.getFullLoadDefault());
            }
        });
    }

    /**
     * Returns early when there is no main scheduler or it already has an execution type, so only a
     * scheduler with a null type can be given a default here. Example: with backup and
     * backupAttachment null and archive set, the scheduler gets the archive default. With
     * backupAttachment set, it gets the incremental-backup default, whatever archive holds.
     */
    private void setDefaultSchedulerExecutionType() {
        if (this.scheduler == null
                || this.scheduler.getExecutionType() != null
                || LoadExecutionType.getIncrementalExecutionTypes().contains(this.scheduler.getExecutionType())
        ) {
            return;
        }

        // default depends on the workflow: backup, archive or plain incremental
        if (this.backup == null && this.backupAttachment == null) {
            if (this.archive == null && this.archiveAttachment == null) {
                this.scheduler.setExecutionType(LoadExecutionType.getIncrementalDefault());
            } else {
                this.scheduler.setExecutionType(LoadExecutionType.getArchiveDefault());
            }
        } else {
            this.scheduler.setExecutionType(LoadExecutionType.getIncrementalBackupDefault());
        }
    }

    private void setSchedulerPriority() {
        // A missing priority becomes SchedulerPriority.getDefault(); a given one is kept.
        if (this.schedulerPriority == null) {
            this.schedulerPriority = SchedulerPriority.getDefault();
        }
    }

    private void switchDatabaseWithFileSystem(List<MirrorDbInfo> mirrorDbInfos) {
        // With no mirrorDbId there is nothing to move, and a mirrorFsId set earlier is kept.
        if (this.mirrorDbId == null) {
            return;
        }

        // Only an id matching a FILE_SYSTEM endpoint is moved. It overwrites any mirrorFsId, and
        // an id missing from the list stays in mirrorDbId. An attachment workflow, which needs a
        // database too, then gets the primary one.
        mirrorDbInfos.stream()
                .filter(info -> Objects.equals(this.mirrorDbId, info.id()))
                .filter(info -> info.endpointType() == EndpointType.FILE_SYSTEM)
                .findFirst()
                .ifPresent(info -> {
                    this.mirrorFsId = this.mirrorDbId;
                    this.mirrorDbId = this.attachment != null ? MirrorDbInfo.findIdOfPrimaryDatabase(mirrorDbInfos) : null;
                });
    }

    private void setDefaultDbIs(List<MirrorDbInfo> dbInfos) {
        // When both ids are given, no defaults are chosen. switchDatabaseWithFileSystem still
        // checks mirrorDbId afterwards.
        if (this.mirrorDbId != null && this.mirrorFsId != null) {
            return;
        }

        // Backup is tested before attachment, so a request with both is handled as a backup and
        // loses its database id.
        boolean isBackupWorkflow = this.backup != null || this.backupAttachment != null;
        boolean isAttachmentWorkflow = this.attachment != null;
        // All four primary lookups are computed up front on the same endpoint list, though each
        // branch uses only some of them.
        Long primaryFileSystemId = MirrorDbInfo.findIdOfPrimaryFileSystem(dbInfos);
        Long primaryLocalFileSystemId = MirrorDbInfo.findIdOfPrimaryLocalFileSystem(dbInfos);
        Long primaryDatabaseId = MirrorDbInfo.findIdOfPrimaryDatabase(dbInfos);
        Optional<MirrorDbInfo> primaryEndpoint = MirrorDbInfo.findPrimaryEndpoint(dbInfos);

        // setting the defaults
        if (isBackupWorkflow) {
            // Backups always target a file system. Any database id is dropped, a given mirrorFsId
            // is kept, and a missing one becomes the primary local file system, or the primary file
            // system when there is no local one.
            this.mirrorDbId = null;
            if (this.mirrorFsId == null) {
                this.mirrorFsId = primaryLocalFileSystemId != null ? primaryLocalFileSystemId : primaryFileSystemId;
            }
        } else if (isAttachmentWorkflow) {
            // An attachment keeps its own database id or takes the primary database. It also gets
            // a file system: the primary local one first, otherwise the primary file system.
            this.mirrorDbId = this.mirrorDbId != null ? this.mirrorDbId : primaryDatabaseId;
            if (this.mirrorFsId == null) {
                this.mirrorFsId = primaryLocalFileSystemId != null ? primaryLocalFileSystemId : primaryFileSystemId;
            }
        } else {
            // DB or FS from provided ID, falling back to the primary endpoint
            Long mirrorDbIdToUse = ObjectUtils.firstNonNull(this.mirrorDbId, this.mirrorFsId, primaryEndpoint.map(MirrorDbInfo::id).orElse(null))
                    .orElseThrow(() -> new LordeTiaException("Failed to find database or file system endpoint."));

            // The chosen id is the first non-null of mirrorDbId, mirrorFsId and the primary
            // endpoint id. A LordeTiaException is thrown when all three are missing. The id is
            // then filed by its endpoint's type, and an id absent from the list changes nothing.
            // Example: mirrorDbId 3 naming a file system sets mirrorFsId to 3 while mirrorDbId
            // stays 3. switchDatabaseWithFileSystem then clears mirrorDbId, because there is no
            // attachment.
            dbInfos.stream().filter(it -> Objects.equals(mirrorDbIdToUse, it.id())).findFirst().ifPresent(info -> {
                if (info.endpointType() == EndpointType.FILE_SYSTEM) {
                    this.mirrorFsId = mirrorDbIdToUse;
                } else {
                    this.mirrorDbId = mirrorDbIdToUse;
                }
            });
        }
    }

    @Override
    public String toString() {
        // Renders the fields as text. backupAttachment, dataFormat and fullLoadScheduler are not
        // included.
        return "NewSynchronizationDto{" +
                "name='" + name + '\'' +
                ", table='" + table + '\'' +
                ", view='" + view + '\'' +
                ", attachment='" + attachment + '\'' +
                ", backup='" + backup + '\'' +
                ", archive='" + archive + '\'' +
                ", archiveAttachment='" + archiveAttachment + '\'' +
                ", mirrorTable='" + mirrorTable + '\'' +
                ", columns=" + columns +
                ", columnsToExclude=" + columnsToExclude +
                ", localDir='" + localDir + '\'' +
                ", allowInheritedColumns=" + allowInheritedColumns +
                ", autoSchemaUpdate=" + autoSchemaUpdate +
                ", referenceFieldType=" + referenceFieldType +
                ", encodedQuery='" + encodedQuery + '\'' +
                ", deleteStrategy=" + deleteStrategy +
                ", active=" + active +
                ", runImmediately=" + runImmediately +
                ", scheduler=" + scheduler +
                ", additionalSchedulers=" + additionalSchedulers +
                ", schedulerPriority=" + schedulerPriority +
                ", synchronizationType=" + synchronizationType +
                ", masterTable='" + masterTable + '\'' +
                ", retentionPeriod=" + retentionPeriod +
                ", format=" + format +
                ", rotation" + rotation +
                ", mirrorDbId" + mirrorDbId +
                ", mirrorFsId" + mirrorFsId +
                ", tags" + tags +
                '}';
    }
}
