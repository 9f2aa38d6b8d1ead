/*
 * Converts synchronization settings in both directions: from stored entities to exportable DTOs,
 * and from those DTOs back to web forms for import. On export, prepareExportedSynchronization
 * copies fields, columns, schedulers, options, tags and endpoint aliases from a
 * SynchronizationEntity. On import, prepareSyncForms sends each ExportedSynchronization through
 * three steps in order: the settings form (which resolves endpoints and tags), the create form
 * (which reuses the resolved endpoint ids), and the scheduler forms (shifted to the user
 * timezone). The option keys and the alias names written on export are the ones the import side
 * reads back. The isV2Api flag chooses between a list of additional schedulers and a single
 * full-sync scheduler.
 */
package com.lordeTia.service.export;

import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.snow.SnowAttachmentEntity;
import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.UserQueryEntity;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SyncOptionEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm;
import com.lordeTia.domain.synchronization.options.AttachmentsDirNamingStrategy;
import com.lordeTia.domain.synchronization.options.AttachmentsFileNamingStrategy;
import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;
import com.lordeTia.domain.synchronization.options.RecordsDelete;
import com.lordeTia.domain.synchronization.options.SynapseIndexTypeOption;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOptions;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.export.dto.CreateSyncFormsHolder;
import com.lordeTia.service.export.dto.CreateSynchronizationFormsHolders;
import com.lordeTia.service.export.dto.ExportedColumn;
import com.lordeTia.service.export.dto.ExportedColumns;
import com.lordeTia.service.export.dto.ExportedOption;
import com.lordeTia.service.export.dto.ExportedOptions;
import com.lordeTia.service.export.dto.ExportedScheduler;
import com.lordeTia.service.export.dto.ExportedSynchronization;
import com.lordeTia.service.export.dto.ExportedSynchronizations;
import com.lordeTia.service.export.dto.ExportedTag;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.scheduler.TargetTimezone;
import com.lordeTia.service.scheduler.configure.TimezoneConfigurator;
import com.lordeTia.service.synchronization.TagService;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.lang.ObjectUtils;
import com.lordeTia.web.api.dto.DataFormatDto;
import com.lordeTia.web.settings.form.SyncOptionEnum;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.OptionForm;
import com.lordeTia.web.synchronization.form.OptionsForm;
import com.lordeTia.web.synchronization.form.SchedulerForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.joda.time.LocalTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component with field-injected collaborators and no mutable state of its own, so one
 * instance can serve any number of conversions.
 */
@Component
public class ImportExportObjectConverterConverter {

    /**
     * Used only by prepareSchedulerForm, to shift imported scheduler times into the user timezone.
     */
    @Autowired
    private TimezoneConfigurator timezoneConfigurator;

    /**
     * Resolves exported endpoint alias names back to stored MirrorDbEntity rows during import.
     */
    @Autowired
    private MirrorDbService mirrorDbService;

    /**
     * Supplies the configured endpoint infos that are used as primary fallbacks when no alias
     * resolves.
     */
    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Turns imported tags into persisted TagEntity instances, reusing existing tags where
     * getOrCreateTags finds them.
     */
    @Autowired
    private TagService tagService;

    /**
     * Builds the settings form for one exported synchronization and resolves its database and file
     * system; throws LordeTiaException when no usable endpoint is found.
     */
    public SynchronizationSettingsForm prepareSynchronizationSettingsForm(ExportedSynchronization sync) {

        // Starts from a fresh form, so any field not set below keeps the form's own default. The
        // endpoint ids stay unset unless the resolution block sets them.
        SynchronizationSettingsForm form = new SynchronizationSettingsForm();

        form.setDeleteType(sync.getDeleteType());
        form.setIncludeInheritedColumns(sync.isIncludeInheritedColumns());
        form.setAutoSchemaUpdate(sync.getAutoSchemaUpdate());
        form.setMirrorTableName(sync.getMirrorTableName());

        // The export side writes a null query when the object has no user query. A null here
        // therefore becomes an empty SncEncodedQuery rather than a null field.
        if (sync.getSncEncodedQuery() == null) {
            form.setSncEncodedQuery(new SncEncodedQuery());
        } else {
            form.setSncEncodedQuery(new SncEncodedQuery(sync.getSncEncodedQuery()));
        }

        if (sync.getSncObjectType() == SnowEntityDefinitionType.BACKUP) {
            // For backups, the name is passed through replaceEndOfString with the "_backup" suffix
            // and an empty replacement. The result is then sanitized so it can serve as a local
            // directory name.
            String localDir = StringUtilsExtension.replaceEndOfString(sync.getSynchronizationName(), "_backup", "");
            localDir = FileSystemUtils.sanitizeFilename(localDir);
            form.setLocalDir(localDir);
        } else if (sync.getSncObjectType() == SnowEntityDefinitionType.BACKUP_ATTACHMENT) {
            // Backup attachments keep the full synchronization name, only sanitized. All other
            // object types use the raw name unchanged.
            form.setLocalDir(FileSystemUtils.sanitizeFilename(sync.getSynchronizationName()));
        } else {
            form.setLocalDir(sync.getSynchronizationName());
        }
        form.setSynchronizationName(sync.getSynchronizationName());
        form.setEnabled(sync.isEnabled());
        form.setMasterTable(sync.getMasterTable());
        form.setSynchronizationType(sync.getSynchronizationType());
        form.setReferenceFieldType(sync.getReferenceFieldType());
        form.setRetentionPeriod(sync.getRetentionPeriod());
        form.setFormat(sync.getFormat());
        form.setCheckRecordsMatchingQuery(sync.isCheckRecordsMatchingQuery());
        // The exported value is turned into a SyncOptionEnum through fromOption, so the form holds
        // the enum rather than the exported representation.
        form.setConsistencyCheckAllowed(SyncOptionEnum.fromOption(sync.getConsistencyCheckAllowed()));
        form.setIncrementalColumn(sync.getIncrementalColumn());


        /*
         Options *BEGIN*
         */
        ExportedOptions exportedOptions = sync.getOptions();

        // Reads the "rotation" option, which export always writes (possibly as an empty string
        // when the entity had no rotation). Import needs a value that Rotation.valueOf accepts,
        // otherwise the whole import of this synchronization fails.
        form.setRotation(Rotation.valueOf(exportedOptions.findOptionValueByKey("rotation")));
        // The options form must exist before the add*Option calls below, because they append to
        // its option list.
        form.setOptionsForm(new OptionsForm());
        form.addStringOption(exportedOptions, "attachmentRecordDir");
        // Each enum option is given the default to fall back on, which is mostly SYSTEM (AUTO for
        // the attachment algorithm).
        form.addEnumOption(exportedOptions, "attDirNS", AttachmentsDirNamingStrategy.class, AttachmentsDirNamingStrategy.SYSTEM);
        form.addEnumOption(exportedOptions, "attFileNS", AttachmentsFileNamingStrategy.class, AttachmentsFileNamingStrategy.SYSTEM);
        form.addEnumOption(exportedOptions, "attAlg", AttachmentsAlgorithm.class, AttachmentsAlgorithm.AUTO);
        form.addOptionEnumOption(exportedOptions, "archivePlugin");
        form.addOptionEnumOption(exportedOptions, "indexReplication");
        form.addIntOption(exportedOptions, "startOffset");
        form.addIntOption(exportedOptions, "keyBatchSize");
        form.addIntOption(exportedOptions, "recordBatchSize");
        form.addStringOption(exportedOptions, "columnsToPreserve");
        form.addEnumOption(exportedOptions, "recordsDelete", RecordsDelete.class, RecordsDelete.SYSTEM);
        form.addEnumOption(exportedOptions, "logLevel", LogLevel.class, LogLevel.SYSTEM);
        form.addEnumOption(exportedOptions, "synapseIndexType", SynapseIndexTypeOption.class, SynapseIndexTypeOption.SYSTEM);
        form.addEnumOption(exportedOptions, "perfApiCountType", PerformanceApiCountType.class, PerformanceApiCountType.SYSTEM);
        form.addStringOption(exportedOptions, "readReplicaName");

        String optionUseTmpTablesValue = exportedOptions.findOptionValueByKey("cleanAndSyncToTmpTable");
        // A missing or empty value falls back to UseTmpTablesOption.SYSTEM. Anything else is
        // deserialized with the same UseTmpTablesOptions instance that serialized it on export.
        UseTmpTablesOption optionUseTmpTablesOption =  (optionUseTmpTablesValue != null && !"".equals(optionUseTmpTablesValue)) ? UseTmpTablesOptions.INSTANCE.deserialize(optionUseTmpTablesValue) : UseTmpTablesOption.SYSTEM;
        // The value is re-serialized, and the third argument marks the option as using the system
        // value exactly when it resolved to SYSTEM.
        form.getOptionsForm().getOptions()
                .add(new OptionForm("cleanAndSyncToTmpTable", UseTmpTablesOptions.INSTANCE.serialize(optionUseTmpTablesOption), optionUseTmpTablesOption == UseTmpTablesOption.SYSTEM));

        // Keys from ENABLED_DISABLED_OPTIONS that are absent from the export are skipped instead
        // of being defaulted. As a result, the form only carries options that the file actually
        // contains.
        for (String optionName : ExportedOptions.ENABLED_DISABLED_OPTIONS) {
            String value = exportedOptions.findOptionValueByKey(optionName);
            if (value == null) {
                continue;
            }

            // Option.parse normalizes the string, and toStr writes it back. The system flag is set
            // only when the parsed value is Option.SYSTEM.
            Option option = Option.parse(value);
            form.getOptionsForm().getOptions().add(new OptionForm(optionName, toStr(option), option == Option.SYSTEM));
        }

        /*
         Options *END*
         */

        MirrorDbEntity mirrorDbEntity = sync.getMirrorDbAlias() != null ? mirrorDbService.findByName(sync.getMirrorDbAlias()) : null;
        // Aliases are the endpoint names written on export. Each one is looked up by name, and a
        // missing alias leaves its entity null.
        MirrorDbEntity mirrorFsEntity = sync.getMirrorFsAlias() != null ? mirrorDbService.findByName(sync.getMirrorFsAlias()) : null;

        // Neither alias resolved, so the endpoints fall back to the configured primaries, chosen
        // by the workflow of the object type.
        if (mirrorDbEntity == null && mirrorFsEntity == null) {

            boolean isBackupWorkflow = sync.getSncObjectType() == SnowEntityDefinitionType.BACKUP
                    || sync.getSncObjectType() == SnowEntityDefinitionType.BACKUP_ATTACHMENT;

            boolean isAttachmentWorkflow = SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(sync.getSncObjectType());

            List<MirrorDbInfo> dbInfos = mirrorDatabases.getAllMirrorDbInfos();

            // All candidate primaries are computed up front, but each branch below uses only the
            // ones it needs.
            Long primaryFileSystemId = MirrorDbInfo.findIdOfPrimaryFileSystem(dbInfos);
            Long primaryLocalFileSystemId = MirrorDbInfo.findIdOfPrimaryLocalFileSystem(dbInfos);
            Long primaryDatabaseId = MirrorDbInfo.findIdOfPrimaryDatabase(dbInfos);
            Optional<MirrorDbInfo> primaryEndpoint = MirrorDbInfo.findPrimaryEndpoint(dbInfos);

            // Backups are file-only: the database id is cleared, and the primary local file system
            // is preferred over the primary file system.
            if (isBackupWorkflow) {
                form.setMirrorDbId(null);
                form.setMirrorFsId(primaryLocalFileSystemId != null ? primaryLocalFileSystemId : primaryFileSystemId);
                assertMirrorFsIdIsNotNull(form);
            } else if (isAttachmentWorkflow) {
                form.setMirrorDbId(mirrorDbEntity != null ? mirrorDbEntity.getId() : primaryDatabaseId);
                form.setMirrorFsId(primaryLocalFileSystemId != null ? primaryLocalFileSystemId : primaryFileSystemId);
                assertMirrorDbIdIsNotNull(form);
                assertMirrorFsIdIsNotNull(form);
            } else {
                // Both lookups are null in this branch, so the primary endpoint is used. The
                // orElse argument is evaluated before the call, which means a missing primary
                // endpoint throws here.
                form.setMirrorDbOrFsId(ObjectUtils.firstNonNull(mirrorDbEntity, mirrorFsEntity)
                        .map(it -> mirrorDatabases.findByMirrorDbId(it.getId()).info())
                        .orElse(primaryEndpoint.orElseThrow(() -> new LordeTiaException("Failed to find database or file system endpoint."))));
                // Confirms that setMirrorDbOrFsId left at least one of the two ids set.
                assertMirrorDbOrFsIdIsNotNull(form);
            }
        } else {
            // When at least one alias resolved, only the resolved ids are written. The other id
            // keeps its form default.
            if (mirrorDbEntity != null){
                form.setMirrorDbId(mirrorDbEntity.getId());
            }
            if (mirrorFsEntity != null){
                form.setMirrorFsId(mirrorFsEntity.getId());
            }
            assertMirrorDbOrFsIdIsNotNull(form);
        }

        // Tag resolution runs last and may create tags through TagService. Calling this method
        // therefore can persist new tags even if the caller drops the form afterwards.
        form.setTags(importTags(sync.getTags()));

        return form;
    }

    /**
     * Each of the three asserts throws LordeTiaException, naming the synchronization, when the
     * required endpoint id is still null after resolution.
     */
    private void assertMirrorDbIdIsNotNull(SynchronizationSettingsForm form) {
        if (form.getMirrorDbId() == null) {
            throw new LordeTiaException("Failed to find database for synchronization " + form.getSynchronizationName());
        }
    }

    private void assertMirrorFsIdIsNotNull(SynchronizationSettingsForm form) {
        if (form.getMirrorFsId() == null) {
            throw new LordeTiaException("Failed to find filesystem for synchronization " + form.getSynchronizationName());
        }
    }

    private void assertMirrorDbOrFsIdIsNotNull(SynchronizationSettingsForm form) {
        if (form.getMirrorDbId() == null && form.getMirrorFsId() == null) {
            throw new LordeTiaException("Failed to find database or filesystem for synchronization '" + form.getSynchronizationName() +"'");
        }
    }

    /**
     * A null scheduler yields a null form. This lets callers map optional schedulers without
     * checking first.
     */
    public SchedulerForm prepareSchedulerForm(ExportedScheduler scheduler) {
        if (scheduler == null) {
            return null;
        }

        SchedulerForm form = new SchedulerForm();

        form.setBeginDate(scheduler.getBeginDate());
        form.setCronExpression(scheduler.getCronExpression());
        form.setPeriodicallyInterval(scheduler.getPeriodicallyInterval());
        form.setSchedulerType(scheduler.getSchedulerType());
        form.setSyncTime(scheduler.getSyncTime());
        form.setWeeklySyncDays(scheduler.getWeeklySyncDays());
        form.setExecutionType(scheduler.getExecutionType());
        form.setSyncFromOffset(scheduler.getSyncFromOffset());
        form.setMonthlySchedulerRule(scheduler.getMonthlySchedulerRule());
        form.setDayOfMonth(scheduler.getDayOfMonth());
        form.setDayOfWeek(scheduler.getDayOfWeek());
        form.setWeekOfMonth(scheduler.getWeekOfMonth());

        // The timezone shift must follow the field copies, since it adjusts the values already on
        // the form.
        timezoneConfigurator.offsetSchedulerTimezone(form, TargetTimezone.USER_TIMEZONE);

        return form;
    }

    /**
     * Endpoint ids are taken from a settings form that has already been resolved.
     * prepareSynchronizationSettingsForm must therefore run first, as it does in prepareSyncForms.
     */
    public CreateSynchronizationForm prepareSynchronizationForm(ExportedSynchronization sync, SynchronizationSettingsForm settingsForm) {
        CreateSynchronizationForm form = new CreateSynchronizationForm();

        form.setSelectedObject(sync.getSelectedTable());
        form.setEntityType(sync.getSncObjectType());
        form.setDataFormat(DataFormatDto.toDataFormat(sync.getDataFormat()));
        form.setMirrorDbId(settingsForm.getMirrorDbId());
        form.setMirrorFsId(settingsForm.getMirrorFsId());

        return form;
    }

    /**
     * Export counterpart of prepareSynchronizationSettingsForm. The isV2Api flag only changes the
     * scheduler layout and where the incremental execution type is stored.
     */
    public ExportedSynchronization prepareExportedSynchronization(SynchronizationEntity sync, boolean isV2Api){

        ExportedSynchronization exportedSync = new ExportedSynchronization();

        exportedSync.setSelectedTable(sync.getSnowObject().getName());
        exportedSync.setSncObjectType(sync.getSnowObject().getType());
        exportedSync.setDataFormat(DataFormatDto.from(sync.getSnowObject().getDataFormat()));
        exportedSync.setDeleteType(sync.getDeleteType());
        exportedSync.setIncludeInheritedColumns(sync.isIncludeInheritedColumns());
        exportedSync.setMirrorTableName(sync.getMirrorTableName());
        exportedSync.setSncEncodedQuery(getSncEncodedQuery(sync));
        exportedSync.setSynchronizationName(sync.getName());
        // Tags are exported as ExportedTag values, and a null tag set becomes an empty one.
        exportedSync.setTags(prepareExportedTags(sync));

        exportedSync.setColumnsToSynchronize(getColumnsToSynchronize(sync));
        exportedSync.setColumnsToExclude(getColumnsToExclude(sync));

        exportedSync.setEnabled(sync.isEnabled());
        exportedSync.setAutoSchemaUpdate(sync.getAutoSchemaUpdate());
        // The incremental load scheduler is flagged as such, so the older format can move its
        // execution type into a separate field.
        exportedSync.setScheduler(prepareExportedScheduler(sync.getIncrementalLoadScheduler(), isV2Api, true));
        // V2 exports every additional scheduler. The older format keeps only the first one, as the
        // full-sync scheduler, and drops the rest.
        if (isV2Api) {
            ListUtils.emptyIfNull(sync.getAdditionalSchedulers()).forEach(additionalScheduler -> exportedSync.addAdditionalScheduler(prepareExportedScheduler(additionalScheduler, true)));
        } else {
            exportedSync.setFullSyncScheduler(prepareExportedScheduler(com.lordeTia.util.collections.ListUtils.firstOrNull(sync.getAdditionalSchedulers()), false));
        }
        exportedSync.setSchedulerPriority(sync.getSchedulerPriority());

        //reference field
        if (!(sync.getSnowObject() instanceof SnowAttachmentEntity)) {
            exportedSync.setReferenceFieldType(sync.getReferenceFieldType());
        }

        //view
        if (sync.getSnowObject() instanceof SnowViewEntity snowView) {
            exportedSync.setSynchronizationType(snowView.getSynchronizationType());
            exportedSync.setMasterTable(snowView.getMasterTable());
        }

        //backup
        if (sync.isBackupType()) {
            SnowBackupEntity snowBackupEntity = (SnowBackupEntity) sync.getSnowObject();
            exportedSync.setRetentionPeriod(snowBackupEntity.getRetentionPeriod());
            exportedSync.setFormat(snowBackupEntity.getFormat());
        }

        //backup attachment
        if (sync.isBackupAttachmentType()) {
            SnowBackupAttachmentEntity snowBackupAttachmentEntity = (SnowBackupAttachmentEntity) sync.getSnowObject();
            exportedSync.setRetentionPeriod(snowBackupAttachmentEntity.getRetentionPeriod());
            snowBackupAttachmentEntity.setLocalDir(snowBackupAttachmentEntity.getLocalDir());
        }

        exportedSync.setCheckRecordsMatchingQuery(sync.isCheckRecordsMatchingQuery());
        exportedSync.setConsistencyCheckAllowed(sync.isConsistencyCheckAllowed());
        exportedSync.setIncrementalColumn(sync.getIncrementalColumn());

        //options
        ExportedOptions exportedOptions = new ExportedOptions();
        exportedOptions.add(new ExportedOption("diffCheckUpdates", toStr(sync.getDiffCheckUpdates())));
        exportedOptions.add(new ExportedOption("dbCheckUpdates", toStr(sync.getDbCheckUpdates())));
        exportedOptions.add(new ExportedOption("cleanAndSyncToTmpTable", UseTmpTablesOptions.INSTANCE.serialize(sync.getCleanAndSyncToTmpTable())));
        exportedOptions.add(new ExportedOption("rotation", toStr(sync.getRotation())));
        for (Map.Entry<String, SyncOptionEntity> entry : sync.getOptions().entrySet()) {
            SyncOptionEntity option = entry.getValue();
            exportedOptions.add(new ExportedOption(option.getKey(), option.getValue(), option.getUseSystemValue()));
        }
        exportedSync.setOptions(exportedOptions);

        // Endpoints are exported by name. Import resolves them again with
        // mirrorDbService.findByName, so a rename on the target side makes the alias miss and
        // triggers the primary fallback.
        if (sync.getMirrorDb() != null) {
            exportedSync.setMirrorDbAlias(sync.getMirrorDb().getName());
        }
        if (sync.getMirrorFs() != null) {
            exportedSync.setMirrorFsAlias(sync.getMirrorFs().getName());
        }

        return exportedSync;
    }

    /**
     * Builds the full set of import forms for each exported synchronization. Any LordeTiaException
     * from endpoint resolution aborts the whole batch.
     */
    public CreateSynchronizationFormsHolders prepareSyncForms(ExportedSynchronizations syncs) {
        CreateSynchronizationFormsHolders allForms = new CreateSynchronizationFormsHolders();
        for (ExportedSynchronization sync : syncs) {
            SynchronizationSettingsForm settingsForm = prepareSynchronizationSettingsForm(sync);
            CreateSynchronizationForm createForm = prepareSynchronizationForm(sync, settingsForm);
            SchedulerForm incrementalSchedulerForm = prepareSchedulerForm(sync.getScheduler());
            List<SchedulerForm> additionalSchedulerForms;
            // A full-sync scheduler from the older format takes precedence over the V2 list. Each
            // exported scheduler entry is converted through prepareSchedulerForm.
            if (sync.getFullSyncScheduler() != null) {
                additionalSchedulerForms = Collections.singletonList(prepareSchedulerForm(sync.getFullSyncScheduler()));
            } else {
                additionalSchedulerForms = ListUtils.emptyIfNull(sync.getAdditionalSchedulers()).stream().map(this::prepareSchedulerForm).toList();
            }
            // ProvideDefaultValues.NO keeps the forms exactly as imported, and the exported
            // scheduler priority is passed through.
            SchedulersForm schedulersForm = new SchedulersForm(incrementalSchedulerForm, additionalSchedulerForms, SchedulersForm.ProvideDefaultValues.NO, sync.getSchedulerPriority());
            allForms.add(new CreateSyncFormsHolder(createForm, settingsForm, schedulersForm, null));
        }
        return allForms;
    }

    /**
     * Overload for non-incremental schedulers, which never move their execution type.
     */
    private ExportedScheduler prepareExportedScheduler(SchedulerEntity scheduler, boolean isV2Api) {
        return prepareExportedScheduler(scheduler, isV2Api, false);
    }

    /**
     * Returns null for a null scheduler, so an absent entity scheduler stays absent in the export.
     */
    private ExportedScheduler prepareExportedScheduler(SchedulerEntity scheduler, boolean isV2Api, boolean isIncLoadScheduler) {

        if (scheduler == null) {
            return null;
        }

        ExportedScheduler exportedScheduler = new ExportedScheduler();
        exportedScheduler.setBeginDate(scheduler.getStartDate());
        exportedScheduler.setCronExpression(scheduler.getCronExpression());
        exportedScheduler.setPeriodicallyInterval(scheduler.getPeriod());
        exportedScheduler.setSchedulerType(scheduler.getSchedulerDefinitionType());

        //Set sync time
        if (scheduler.getHour() != null && scheduler.getMinute() != null && scheduler.getSecond() != null) {
            LocalTime syncTime = new LocalTime(scheduler.getHour(), scheduler.getMinute(), scheduler.getSecond());
            exportedScheduler.setSyncTime(syncTime);
        }

        // The stored days-of-week sum is decoded into days through DaysOfWeekEnum.fromDaysSum.
        exportedScheduler.setWeeklySyncDays(DaysOfWeekEnum.fromDaysSum(scheduler.getDaysOfWeek()));

        //Execution Type
        exportedScheduler.setExecutionType(scheduler.getExecutionType());
        if (isIncLoadScheduler && !isV2Api) {
            // The older export format keeps the incremental load scheduler's execution type in a separate field
            exportedScheduler.setIncLoadExecutionType(scheduler.getExecutionType());
            // Clearing the regular field leaves the older format with the execution type only in
            // the incremental-load field.
            exportedScheduler.setExecutionType(null);
        }

        exportedScheduler.setSyncFromOffset(scheduler.getSyncFromOffset());

        //Monthly schedule rule
        exportedScheduler.setMonthlySchedulerRule(scheduler.getMonthlyRule());
        exportedScheduler.setDayOfMonth(scheduler.getDayOfMonth());
        // The day of week is stored as a cron value and converted to the enum. When it is null,
        // the exported field is left unset.
        if (scheduler.getDayOfWeek() != null) {
            DaysOfWeekEnum dayOfWeekEnum = DaysOfWeekEnum.getFromCronValue(scheduler.getDayOfWeek());
            exportedScheduler.setDayOfWeek(dayOfWeekEnum);
        }
        exportedScheduler.setWeekOfMonth(scheduler.getWeekOfMonth());

        return exportedScheduler;
    }

    /**
     * Both column lists go through the same mapper: the first uses all columns, the second the
     * excluded ones.
     */
    private ExportedColumns getColumnsToSynchronize(SynchronizationEntity sync) {
        return getExportedColumns(sync.getSnowObject().getAllColumns());
    }

    private ExportedColumns getColumnsToExclude(SynchronizationEntity sync) {
        return getExportedColumns(sync.getSnowObject().getExcludedColumns());
    }

    /**
     * Copies each column's name, type, length and both mapping pairs (value and display value).
     * The order fields are copied only when they carry a non-zero value.
     */
    private ExportedColumns getExportedColumns(SnowColumnEntityListWrapper columnsEntities) {
        ExportedColumns exportedColumns = new ExportedColumns();
        for (SnowColumnEntity column : columnsEntities) {
            ExportedColumn exportedColumn = new ExportedColumn();
            exportedColumn.setName(column.getName());
            exportedColumn.setType(column.getType());
            exportedColumn.setLength(column.getLength());
            exportedColumn.setMapping(column.getTypeMappingAsString());
            exportedColumn.setMappingDisplayValue(column.getTypeMappingDisplayValueAsString());
            exportedColumn.setNameMapping(column.getNameMappingAsString());
            exportedColumn.setNameMappingDisplayValue(column.getNameMappingDisplayValueAsString());

            // A null or zero order counts as "no order", so a column with order 0 exports without
            // an order rather than with 0.
            if (column.getOrderMapping() != null && column.getOrderMapping().longValue() != 0L) {
                exportedColumn.setOrder(column.getOrderMapping());
            }
            if (column.getOrderMappingDisplayValue() != null && column.getOrderMappingDisplayValue().longValue() != 0L) {
                exportedColumn.setOrderDisplayValue(column.getOrderMappingDisplayValue());
            }

            exportedColumns.add(exportedColumn);
        }

        return exportedColumns;
    }

    /**
     * Returns null when the object has no user query. The import side turns that null into an
     * empty SncEncodedQuery.
     */
    private String getSncEncodedQuery(SynchronizationEntity sync) {
        UserQueryEntity userQueryEntity = sync.getSnowObject().getUserQueryEntity();
        if (userQueryEntity != null) {
            return userQueryEntity.getUserQuery();
        }
        return null;
    }

    /**
     * Null becomes an empty string. For example, a null rotation exports as "", and import then
     * hands that "" to Rotation.valueOf.
     */
    private String toStr(Object obj) {
        return Objects.toString(obj, "");
    }

    /**
     * Collecting into a Set merges tags that ExportedTag considers equal.
     */
    private Set<ExportedTag> prepareExportedTags(SynchronizationEntity sync) {
        return CollectionUtils.emptyIfNull(sync.getTags()).stream().map(ExportedTag::fromTagEntity).collect(Collectors.toSet());
    }

    /**
     * A null tag set is passed on as an empty set, so getOrCreateTags always receives a non-null
     * collection.
     */
    private Set<TagEntity> importTags(Set<ExportedTag> tags) {
        return tagService.getOrCreateTags(CollectionUtils.emptyIfNull(tags).stream().map(ExportedTag::toTagEntity).collect(Collectors.toSet()));
    }

}
