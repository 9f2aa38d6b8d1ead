/*
 * Base class for the services that manage synchronization settings for one entity type, which each
 * subclass reports through getSupportedType. It updates which columns a synchronization mirrors,
 * optionally rebuilding the mirror table, and checks in a rolled-back transaction whether such an
 * update would clear it. It edits a single column's type or name mapping and applies the change to
 * every existing mirror table. It bulk-creates synchronizations with duplicate-name handling and
 * asynchronous progress reporting, and it drops mirror and temporary tables. The configurator and
 * object service used by these paths are not injected: afterInit resolves both from the strategy
 * for the supported type, so they are null until the bean has been initialised.
 */
package com.lordeTia.service.synchronization.settings;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.ColumnMappingEntity;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsToAddOrUpdate;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.mirrordb.MirrorDataTypeUtils;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessSummary;
import com.lordeTia.service.export.duplication.DuplicateNamesCheckResult;
import com.lordeTia.service.export.duplication.DuplicationInput;
import com.lordeTia.service.export.duplication.DuplicationInputList;
import com.lordeTia.service.export.duplication.DuplicationInputMap;
import com.lordeTia.service.export.duplication.DuplicationOutput;
import com.lordeTia.service.export.duplication.DuplicationResolver;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.index.impl.IndexReplicationFeatureStateImpl;
import com.lordeTia.service.metaData.BulkLoadProgress;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.db.MirrorColumnsUpdater;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.log.SynchronizationLogger;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.schemaUpdate.TruncationPrevention;
import com.lordeTia.service.synchronization.settings.configurator.SnowObjectConfigurator;
import com.lordeTia.service.synchronization.settings.configurator.SyncInfo;
import com.lordeTia.service.synchronization.settings.create.CreateSync;
import com.lordeTia.service.synchronization.settings.update.ClearTableAndUpdateItsColumns;
import com.lordeTia.service.synchronization.settings.update.ShouldClearSyncCallback;
import com.lordeTia.service.synchronization.settings.update.UpdateSyncSettings;
import com.lordeTia.service.synchronization.settings.update.UpdateSyncSettingsCallback;
import com.lordeTia.service.synchronization.settings.update.UpdateSyncSettingsCallbackNoop;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.service.synchronization.validation.SynchronizationValidationService;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.MirrorColumnUtils;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;
import com.lordeTia.web.filter.SncEncodedQueryBuilder;
import com.lordeTia.web.filter.query.QueryParsingException;
import com.lordeTia.web.synchronization.CreateBulkDupliceResolutionType;
import com.lordeTia.web.synchronization.form.BulkCreateForm;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;
import com.lordeTia.ws.FindSncObjectBatchCreateCallback;
import com.lordeTia.ws.FindSncObjectConfig;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.unmarshaller.NoSysIdColumnException;

import jakarta.annotation.PostConstruct;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Defines common logic for all {@link SynchronizationSettingsService}s.
 *
 */
public abstract class AbstractSynchronizationSettingsService implements SynchronizationSettingsService {

    /**
     * Used both directly and through syncLogger, which adds the synchronization id to its
     * messages.
     */
    private static final Logger logger = LoggerFactory.getLogger(AbstractSynchronizationSettingsService.class);

    @Autowired
    private SynchronizationDao syncDao;

    @Autowired
    private UserService userService;

    @Autowired
    protected SynchronizationService synchronizationService;

    @Autowired
    protected SynchronizationValidationService syncValidation;

    @Autowired
    @Qualifier("frontendSncService")
    protected SncService sncService;

    @Autowired
    protected MirrorDatabases mirrorDatabases;

    @Autowired
    private MirrorColumnUtils mirrorColumnUtils;

    @Autowired
    private SynchronizationLogger syncLogger;

    @Autowired
    private DuplicationResolver duplicationResolver;

    @Autowired
    private AsyncNotificationService asyncNotifyService;

    @Autowired
    private Strategy strategy;
    /**
     * Filled in by afterInit from the strategy for getSupportedType; not injected, so it is null
     * before the post-construct step runs.
     */
    private SnowObjectConfigurator snowObjectConfigurator;
    /**
     * Resolved in afterInit like snowObjectConfigurator; subclasses can read it once the bean is
     * initialised.
     */
    protected SncObjectService<?> sncObjectService;

    @Autowired
    private MirrorColumnsUpdater mirrorColumnsUpdater;

    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;

    @Autowired
    private TruncationPrevention truncationPrevention;

    @Autowired
    private IndexReplicationFeature indexReplicationFeature;

    @Autowired
    protected CreateSync createSync;

    /**
     * Returned by getShouldClearSyncCallback, which subclasses may override to decide differently
     * whether an update clears the mirror table.
     */
    @Autowired
    private ShouldClearSyncCallback shouldClearSyncCallbackDefault;

    /**
     * Does nothing when updating synchronization settings. May be overriden by subclasses in their implementations of {@link SynchronizationSettingsService}.
     */
    private final UpdateSyncSettingsCallback updateSyncSettingsCallback = new UpdateSyncSettingsCallbackNoop();

    @Autowired
    private UpdateSyncSettings updateSyncSettings;

    /**
     * The qualifier selects the bean registered as the delegate implementation; it performs the
     * actual clear-and-alter work when updateColumnsAndMirrorTable changes the mirror table.
     */
    @Autowired
    @Qualifier("clearTableAndUpdateItsColumnsDelegate")
    private ClearTableAndUpdateItsColumns clearTableAndUpdateItsColumns;

    /**
     * Read per synchronization to build the DataTypeConverterOptions passed to every rename or
     * type change in the mirror database.
     */
    @Autowired
    private SynapseIndexTypeSettings synapseIndexTypeSettings;

    @Autowired
    private SncEncodedQueryBuilder sncEncodedQueryBuilder;

    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    public Long createSynchronizationSettings(final CreateSynchronizationForm createForm, final SynchronizationSettingsForm settingsForm, final SchedulersForm schedulerForm, final ColumnMappings columnMappings) {
        // Delegates to the six-argument overload, passing null for its last two arguments.
        return createSynchronizationSettings(createForm, settingsForm, schedulerForm, columnMappings, null, null);
    }

    @Transactional
    @Override
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    public boolean updateSynchronizationSettings(final Long syncId, final SynchronizationSettingsForm settingsForm, CleanAndSyncToTmpTable cleanAndSyncToTmpTable) {
        // Passes null column mappings, so only the settings form drives the update.
        return update(syncId, settingsForm, null, cleanAndSyncToTmpTable);
    }

    protected boolean update(final Long syncId, final SynchronizationSettingsForm settingsForm, ColumnMappings columnMappings, CleanAndSyncToTmpTable cleanAndSyncToTmpTable) {
        // Both callbacks come through overridable getters, so a subclass can change the callback
        // behaviour without re-implementing the update itself.
        return updateSyncSettings.update(syncId, settingsForm, columnMappings, cleanAndSyncToTmpTable, getUpdateSyncSettingsCallback(), getShouldClearSyncCallback());
    }

    /**
     * Subclasses override this getter rather than the private final field to plug in their own
     * callback.
     */
    protected UpdateSyncSettingsCallback getUpdateSyncSettingsCallback() {
        return updateSyncSettingsCallback;
    }

    protected ShouldClearSyncCallback getShouldClearSyncCallback() {
        return shouldClearSyncCallbackDefault;
    }

    /**
     * Does nothing for a null or empty list, leaving whatever identifiers the form already holds;
     * otherwise the names are resolved against the object's columns, including inherited ones only
     * when the form asks for them.
     */
    protected void setColumnIdentifiersToSynchronize(final AbstractSncObject snowObjectDto, final List<String> columnNamesToSync, final SynchronizationSettingsForm settingsForm) {
        if (!CollectionUtils.isEmpty(columnNamesToSync)) {
            TableColumnList columns = snowObjectDto.getAllColumns(settingsForm.isIncludeInheritedColumns());
            settingsForm.setToSynchronize(columns.getColumnsIdentifiersByColumnNames(columnNamesToSync));
        }
    }

    /**
     * Same lookup as setColumnIdentifiersToSynchronize, but the resolved identifiers fill the
     * exclusion list; a null or empty list leaves the form unchanged.
     */
    protected void setColumnIdentifiersToExclude(final AbstractSncObject snowObjectDto, final List<String> columnNamesToExclude, final SynchronizationSettingsForm settingsForm) {
        if (!CollectionUtils.isEmpty(columnNamesToExclude)) {
            TableColumnList columns = snowObjectDto.getAllColumns(settingsForm.isIncludeInheritedColumns());
            settingsForm.setToExclude(columns.getColumnsIdentifiersByColumnNames(columnNamesToExclude));
        }
    }

    @Override
    @Transactional
    public ColumnsSettingsUpdateResult updateColumns(final Long id, final ColumnIdentifierSet columnsToSync, final ColumnIdentifierSet columnsToExclude,
                                         final AbstractSncObject sncObject, final Changes changes,
                                        final AutoSchemaUpdateConfig autoSchemaUpdateConfig,
                                        final CleanAndSyncToTmpTable cleanAndSyncToTmpTable,
                                        NewColumnsTreatment newColumnsTreatment) {
        // Passes false for changeMirrorTable, so only the stored column settings are updated and
        // persisted; the mirror table itself is not altered.
        return updateColumnsSettingsAndOptionallyMirrorTable(
                id, columnsToSync, columnsToExclude, sncObject,
                changes, false, autoSchemaUpdateConfig, cleanAndSyncToTmpTable, newColumnsTreatment);
    }

    @Override
    @Transactional
    public ColumnsSettingsUpdateResult updateColumnsAndMirrorTable(final Long id, final ColumnIdentifierSet columnsToSync, final ColumnIdentifierSet columnsToExclude,
                                                     final AbstractSncObject sncObject, final Changes changes,
                                                            final AutoSchemaUpdateConfig autoSchemaUpdateConfig,
                                                            final CleanAndSyncToTmpTable cleanAndSyncToTmpTable,
                                                            NewColumnsTreatment newColumnsTreatment) {
        // Passes true for changeMirrorTable, so after preparing the settings the mirror table is
        // cleared and its columns altered as the prepared result decides.
        return updateColumnsSettingsAndOptionallyMirrorTable(
                id, columnsToSync, columnsToExclude, sncObject,
                changes, true, autoSchemaUpdateConfig, cleanAndSyncToTmpTable, newColumnsTreatment);
    }

    @Override
    public boolean checkMirrorTableWillBeCleared(Long id, ColumnIdentifierSet columnsToSync, ColumnIdentifierSet columnsToExclude, AbstractSncObject sncObject, Changes changes, AutoSchemaUpdateConfig autoSchemaUpdateConfig, CleanAndSyncToTmpTable cleanAndSyncToTmpTable, NewColumnsTreatment newColumnsTreatment) {
        // Runs the same preparation as a real update, but inside a transaction that is rolled
        // back, so the changes it makes to the loaded entity are discarded.
        return transactionalCallbackExecutor.queryInTransactionAndRollback(() -> {
            try {
                PrepareForUpdateResult prepareForUpdateResult = prepareForUpdateResult(
                        id, columnsToSync, columnsToExclude, sncObject,
                        changes, autoSchemaUpdateConfig, newColumnsTreatment);

                // The answer is the decision of the should-clear callback for these inputs.
                return prepareForUpdateResult.clear().isShouldClear();
            } catch (Exception e) {
                // Any failure during preparation is reported as "will not be cleared" rather than
                // being thrown to the caller.
                return false;
            }
        });
    }

    /**
     * Shared path of updateColumns and updateColumnsAndMirrorTable; changeMirrorTable is the only
     * difference between them.
     */
    private ColumnsSettingsUpdateResult updateColumnsSettingsAndOptionallyMirrorTable(final Long id, final ColumnIdentifierSet columnsToSync,
                                                                    final ColumnIdentifierSet columnsToExclude,
                                                                    final AbstractSncObject sncObject,
                                                                    final Changes changes, boolean changeMirrorTable,
                                                                    final AutoSchemaUpdateConfig autoSchemaUpdateConfig,
                                                                    final CleanAndSyncToTmpTable cleanAndSyncToTmpTable,
                                                                    NewColumnsTreatment newColumnsTreatment) {
        // Checked before any work so that a bad call fails before the entity is loaded or
        // modified.
        Assert.notNull(id, "ID of a synchronization must not be null.");
        Assert.notNull(columnsToSync, "Columns to synchronize must not be null.");

        // Mutates the managed entity in place; the rest of this method works with that same
        // instance.
        PrepareForUpdateResult prepareForUpdateResult = prepareForUpdateResult(
                id, columnsToSync, columnsToExclude, sncObject,
                changes, autoSchemaUpdateConfig, newColumnsTreatment);

        // The mirror table is altered before the entity is persisted, and both happen inside the
        // caller's transaction.
        if (changeMirrorTable) {
            // Only FILL_DEFAULT turns this on; any other treatment, including null, gives false.
            boolean fillInDefaultValueToNewColumns = newColumnsTreatment == NewColumnsTreatment.FILL_DEFAULT;

            // Receives the should-clear decision, the updates that would not reach the database,
            // and the index replication state, all computed once during preparation.
            clearTableAndUpdateItsColumns.run(prepareForUpdateResult.sync(), sncObject, prepareForUpdateResult.clear(),
                    changes, prepareForUpdateResult.updatesNotReflectedToDb(), cleanAndSyncToTmpTable, fillInDefaultValueToNewColumns, prepareForUpdateResult.indexReplicationFeatureState());
        }

        // Runs in both modes, so the new column settings and the updated timestamp are saved even
        // when the mirror table is left untouched.
        synchronizationService.persistAndFillInUpdatedOn(prepareForUpdateResult.sync());

        syncLogger.info(logger, "Updated columns metadata.", id);

        // Reports whether the table was judged to need clearing and which column updates are not
        // carried into the mirror database.
        return new ColumnsSettingsUpdateResult(prepareForUpdateResult.clear().isShouldClear(), prepareForUpdateResult.updatesNotReflectedToDb());
    }

    /**
     * Builds everything an update needs without touching the mirror database. Truncation
     * prevention runs first, before the entity is loaded. The snapshot is taken before any field
     * changes. Only then is the object reconfigured and the clear decision made. Both the real
     * update and the rolled-back check depend on this order.
     */
    private PrepareForUpdateResult prepareForUpdateResult(Long id, ColumnIdentifierSet columnsToSync, ColumnIdentifierSet columnsToExclude, AbstractSncObject sncObject, Changes changes, AutoSchemaUpdateConfig autoSchemaUpdateConfig, NewColumnsTreatment newColumnsTreatment) {
        truncationPrevention.prevent(autoSchemaUpdateConfig, changes);
        syncLogger.info(logger, "Updating columns metadata.", id);
        //load existing object from DB and update its fields
        SynchronizationEntity sync = synchronizationService.findById(id);
        // Must be taken before setUpdated and configure; taken afterwards, previous and current
        // state would match and no change would be detected.
        SyncSnapshot previousSync = new SyncSnapshot(sync);

        //set tracking column
        sync.setUpdated(new Date());
        sync.setUpdatedBy(userService.getLoggedInUsername());

        // Whether index replication is enabled for this synchronization controls both the change
        // detector features and the index state later passed to clearTableAndUpdateItsColumns.
        ChangesDetectorFeatures changesDetectorFeatures = ChangesDetectorFeatures.withColumnUpdates(indexReplicationFeature.isEnabled(sync));
        IndexReplicationFeatureState indexReplicationFeatureState = IndexReplicationFeatureStateImpl.from(changesDetectorFeatures.indexesEnabled());

        //store other properties
        snowObjectConfigurator.configure(sync.getSnowObject(),
                columnsToSync, columnsToExclude,
                sync.getColumnMappings(),
                sncObject, autoSchemaUpdateConfig, sync.isIncludeInheritedColumns(),
                sync.getReferenceFieldType(),
                changes, changesDetectorFeatures, sync.getMirrorDbPriorityId(), SyncInfo.from(sync));

        // Compares the reconfigured entity with the snapshot to find the column changes that will
        // actually be applied in the mirror database.
        ChangedColumns willChangeInDb = mirrorColumnsUpdater.willChangeInMirrorDb(sync, previousSync, changes.getColumnChangesPerTable());
        // All updated columns, merged across tables, minus those that will change in the database.
        // For example, if columns a, b and c are updated and only a will change in the database,
        // the result holds b and c.
        ChangedColumns updatesNotReflectedToDb = changes.getColumnChangesPerTable().merge().getColumnsUpdated().getColumns().subtract(willChangeInDb);

        // Goes through the overridable getter, so subclasses that replace the callback also change
        // what checkMirrorTableWillBeCleared reports.
        ShouldClearSync clear = getShouldClearSyncCallback().shouldBeSynchronizationCleared(sync, previousSync,
                                changes.getColumnChangesPerTable(),
                                                            updatesNotReflectedToDb,
                                                            autoSchemaUpdateConfig.isTruncationAllowed(),
                                                            newColumnsTreatment);

        return new PrepareForUpdateResult(sync, indexReplicationFeatureState, updatesNotReflectedToDb, clear);
    }

    /**
     * Carries the modified entity and the derived decisions from preparation to either the real
     * update or the rolled-back check.
     */
    private record PrepareForUpdateResult(SynchronizationEntity sync, IndexReplicationFeatureState indexReplicationFeatureState, ChangedColumns updatesNotReflectedToDb, ShouldClearSync clear) {
    }

    /**
     * Changes the type and name mapping of one column, then applies the same change to each
     * existing mirror table. isDvColumn selects the display-value mapping instead of the regular
     * one in every step. Everything runs in one transaction.
     */
    @Override
    @Transactional
    public void updateColumnMapping(Long syncId, Long columnId, String type, String defaultType, String name, String defaultName, boolean isDvColumn) {
        SynchronizationEntity sync = syncDao.findById(syncId);
        // Searched among all columns of the synchronization's object by entity id.
        SnowColumnEntity column = sync.getSnowObject().getAllColumns().findById(columnId);

        if (column == null) {
            // Thrown before any mapping or database change is made.
            throw new LordeTiaException("Cannot find a column: (syncId=" + syncId + ", columnId=" + columnId + ")");
        }

        // When the column has no stored mapping, the default type stands in as the previous value.
        // So a new type equal to the default counts as unchanged when changeTypeInMirrorDb
        // compares it.
        String previousType = isDvColumn ? column.getTypeMappingDisplayValueAsString() : column.getTypeMappingAsString();
        if (previousType == null) {
            previousType = defaultType;
        }
        String previousName = isDvColumn ? column.getNameMappingDisplayValueAsString() : column.getNameMappingAsString();
        // Same fallback for the name. For example, with no stored name and a new name equal to
        // defaultName, changeNameInMirrorDb sees no change and renames nothing.
        if (previousName == null) {
            previousName = defaultName;
        }

        ColumnMappingEntity columnMappingEntity;
        if (isDvColumn) {
            columnMappingEntity = column.getColumnMappingDisplayValue();
        } else {
            columnMappingEntity = column.getColumnMapping();
        }

        // No mapping yet: a new entity is created and attached to the display-value slot or the
        // regular slot, matching isDvColumn.
        if (columnMappingEntity == null) {
            logger.info("[SyncId={}], [ColumnId={}] Adding type mapping: {}. Name: {}", syncId, columnId, type, name);
            columnMappingEntity = new ColumnMappingEntity(type, name);

            if (isDvColumn) {
                column.setColumnMappingDisplayValue(columnMappingEntity);
            } else {
                column.setColumnMapping(columnMappingEntity);
            }
        } else {
            logger.info("[SyncId={}], [ColumnId={}] Changing mapping. Type: {} -> {}. Name: {} -> {}", syncId, columnId, previousType, type, previousName, name);
            // An existing mapping is updated in place, so the managed column entity keeps the same
            // mapping object.
            columnMappingEntity.setType(type);
            columnMappingEntity.setName(name);
        }

        // The rename runs before the type change. By the time the type step reads the existing
        // columns from the database, the column already carries its new name.
        changeNameInMirrorDb(syncId, columnId, sync, previousName, name, isDvColumn);
        changeTypeInMirrorDb(syncId, columnId, sync, isDvColumn, previousType, type);
    }

    /**
     * For each mirror table that exists, renames the column from its previous mapped name to the
     * new one. For display-value columns, both sides are expanded into reference display columns
     * first. Tables that do not exist in the database are skipped.
     */
    private void changeNameInMirrorDb(Long syncId, Long columnId, SynchronizationEntity sync, String previousName, String newName, boolean isDvColumn) {
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();

        for (MirrorTableEntity mirrorTable : sync.getMirrorTables()) {
            boolean tableExists = mirrorDatabaseService.tableExists(mirrorTable.getName());
            // Compared null-safely, so two nulls count as equal and nothing is renamed.
            boolean nameChanged = !ObjectUtils.nullSafeEquals(previousName, newName);

            if (tableExists && nameChanged) {
                logger.info("[SyncId={}], [ColumnId={}] Changing the name mapping in mirror database.", syncId, columnId);

                MirrorColumn mirrorColumn = mirrorColumnUtils.getMirrorColumnFromSynchronization(sync, columnId);
                MirrorColumns mirrorColumns = MirrorColumns.of(mirrorColumn);
                if (isDvColumn) {
                    mirrorColumns = mirrorColumnUtils.createReferenceDisplayColumns(sync, mirrorColumns);
                }

                // The previous column is the current one renamed back to the old name. The two
                // collections differ only in name, and they pair up positionally for the rename.
                MirrorColumn previousMirrorColumn = mirrorColumn.copyAndRename(previousName);
                MirrorColumns previousMirrorColumns = MirrorColumns.of(previousMirrorColumn);
                if (isDvColumn) {
                    previousMirrorColumns = mirrorColumnUtils.createReferenceDisplayColumns(sync, previousMirrorColumns);
                }

                DataTypeConverterOptions converterOptions = DataTypeConverterOptions.of(synapseIndexTypeSettings.get(sync));
                // Columns missing from the table are ignored rather than causing a failure.
                mirrorDatabaseService.renameColumnsIgnoreNonExisting(mirrorTable.getName(), previousMirrorColumns, mirrorColumns, converterOptions);

                logger.info("[SyncId={}], [ColumnId={}] Changed the name mapping in mirror database.", syncId, columnId);
            }
        }
    }

    /**
     * For each existing mirror table, pushes the column's current definition into the database.
     * This happens when the mapping changed, when the column is absent, or when the database type
     * or length differs from the new type. Otherwise the table is left alone.
     */
    private void changeTypeInMirrorDb(Long syncId, Long columnId, SynchronizationEntity sync, boolean isDvColumn, String previousType, String newType) {
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();

        for (MirrorTableEntity mirrorTable : sync.getMirrorTables()) {
            if (!mirrorDatabaseService.tableExists(mirrorTable.getName())) {
                continue;
            }

            MirrorColumn mirrorColumn = mirrorColumnUtils.getMirrorColumnFromSynchronization(sync, columnId);
            MirrorColumns mirrorColumns = MirrorColumns.of(mirrorColumn);
            if (isDvColumn) {
                mirrorColumns = mirrorColumnUtils.createReferenceDisplayColumns(sync, mirrorColumns);
                // For display-value columns, the first reference display column is the one looked
                // up in the database, so the type comparison below uses its name.
                mirrorColumn = mirrorColumns.get(0);
            }

            // Looked up by name, so columnFromDb is null when the table has no such column.
            ColumnsFromDb columnsFromDb = mirrorDatabaseService.getExistingColumns(mirrorTable.getName());
            ColumnFromDb columnFromDb = columnsFromDb.findByName(mirrorColumn.getName());

            String newTypeDataTypeName = MirrorDataTypeUtils.extractDataTypeName(newType);
            Integer newTypeDataTypeLength = MirrorDataTypeUtils.extractMaxLength(newType);

            // Type names are compared case-insensitively. A null extracted name or a missing
            // column makes this false.
            boolean typeEqualsWithDb = newTypeDataTypeName != null && columnFromDb != null && newTypeDataTypeName.equalsIgnoreCase(columnFromDb.getType());
            // False when the new type has no extractable length. In that case dbTypeDiffers is
            // true and the update below runs even if nothing else changed.
            boolean typeLengthEqualsWithDb = newTypeDataTypeLength != null && columnFromDb != null && Objects.equals(newTypeDataTypeLength, columnFromDb.getMaxLength());
            boolean dbTypeDiffers = !typeEqualsWithDb || !typeLengthEqualsWithDb;

            boolean mappingChanged = !ObjectUtils.nullSafeEquals(previousType, newType);

            // Skipped only when the column exists, the mapping is unchanged and the database
            // already matches both type name and length.
            if (columnFromDb != null && !mappingChanged && !dbTypeDiffers) {
                continue;
            }

            logger.info("[SyncId={}], [ColumnId={}] Changing the type mapping in mirror database.", syncId, columnId);
            DataTypeConverterOptions converterOptions = DataTypeConverterOptions.of(synapseIndexTypeSettings.get(sync));
            // Sends an empty collection in the first position and the column definitions in the
            // second, with converter options taken from this synchronization.
            mirrorDatabaseService.addOrUpdateColumns(mirrorTable.getName(),
                            new MirrorColumnsToAddOrUpdate(
                                    new MirrorColumns(),
                                    mirrorColumns
                            ),
                    converterOptions
            );
            logger.info("[SyncId={}], [ColumnId={}] Changed the type mapping in mirror database.", syncId, columnId);
        }
    }

    /**
     * Refreshes only the latest column metadata of the synchronization's object, using the object
     * fetched by name through the type's object service. The column selection itself is not
     * touched.
     */
    @Override
    @Transactional
    public void updateLatestColumnsMetaData(Long syncId, Changes changes) {
        SynchronizationEntity sync = syncDao.findById(syncId);
        AbstractSncObject sncObject = sncObjectService.getSncObject(sync.getSnowObject().getName());
        snowObjectConfigurator.configureOnlyLatestMetaData(sync.getSnowObject(), sncObject, changes, SyncInfo.from(sync));
    }

    /**
     * Creates one synchronization per selected object. It is not transactional as a whole: each
     * synchronization is created in its own transaction, so earlier ones stay saved if a later one
     * fails.
     */
    @Override
    public AsyncProcessSummary bulkCreate(final BulkCreateForm bulkCreateForm,
                                          final BulkSynchronizationSettingsForm bulkSettingsForm,
                                          final SchedulersForm schedulersForm) {
        Assert.notNull(bulkCreateForm, "BulkCreateForm must not be null.");
        Assert.notNull(bulkSettingsForm, "BulkSettingsForm must not be null.");
        Assert.notNull(schedulersForm, "SchedulersForm must not be null.");
        Assert.notNull(schedulersForm.getIncrementalSchedulerForm(), "IncrementalSchedulerForm must not be null.");
        // An empty selection fails here, before any progress reporting starts.
        Assert.notEmpty(bulkCreateForm.getSelectedObjects(), "List of selected objects must not be empty.");

        // Progress is sized to the number of selected objects, which is also the loop count in
        // prepareAndCreateSynchronizations.
        final BulkLoadProgress bulkLoadProgress = new BulkLoadProgress(bulkCreateForm.getSelectedObjects().size());
        final BulkCreateAsyncReporting bulkCreateAsyncReporting = new BulkCreateAsyncReporting(asyncNotifyService, bulkLoadProgress);

        try {
            bulkCreateAsyncReporting.start();
            prepareAndCreateSynchronizations(bulkCreateForm, bulkSettingsForm, schedulersForm, bulkCreateAsyncReporting);
            logger.info("Synchronizations created.");
            return bulkCreateAsyncReporting.getSummary();
        } finally {
            // Runs in finally, so reporting is closed even when preparation throws.
            bulkCreateAsyncReporting.finish();
        }
    }

    /**
     * More details can be found at {@link DuplicationResolver}.
     */
    @Override
    public String getDefaultSynchronizationName(final String sncObjectName) {
        // Identity mapping; subclasses may override it. It feeds both the duplicate check inputs
        // and the names given to non-duplicate objects, so both stay consistent.
        return sncObjectName;
    }

    /**
     * More details can be found at {@link DuplicationResolver}.
     */
    @Override
    public String getDefaultMirrorTableName(final String objectName) {
        // Identity mapping as well, used in the same two places as the default synchronization
        // name.
        return objectName;
    }

    private void prepareAndCreateSynchronizations(final BulkCreateForm bulkCreateForm, final BulkSynchronizationSettingsForm bulkSettingsForm, final SchedulersForm schedulersForm, final BulkCreateAsyncReporting bulkCreateAsyncReporting) {
        // Resolved from the bulk form's entity type, not from getSupportedType, so it can differ
        // from the sncObjectService field.
        final SncObjectService<?> sncObjectServiceForType = strategy.find(bulkCreateForm.getEntityType(), SncObjectService.class);

        if (logger.isInfoEnabled()) {
            logger.info("Creating synchronizations: {} - {}", bulkCreateForm.getSelectedObjects().size(), StringUtils.join(bulkCreateForm.getSelectedObjects(), ", "));
        }

        // Tables without a sys_id column are skipped during fetching and only logged here.
        final ImmutableSet<String> tablesWithoutSysIdColumn = fetchMetaData(bulkCreateForm, sncObjectServiceForType, bulkCreateAsyncReporting);

        for (final String tableWithoutSysId : tablesWithoutSysIdColumn) {
            logger.info("Table without SysId column: {}", tableWithoutSysId);
        }

        bulkCreateAsyncReporting.beforePersisting();

        // Falls back to the primary mirror database when the form names none; the duplicate check
        // is run against this database's info.
        final MirrorDbInfo mirrorDbInfo = mirrorDatabases.findMirrorInfoOrPrimary(bulkCreateForm.getMirrorDbId(), bulkCreateForm.getMirrorFsId());
        final DuplicationInputList duplicationInputList = getDuplicationInputs(bulkCreateForm.getSelectedObjects(), mirrorDbInfo);
        // The duplicate check is computed once for the whole selection, before any synchronization
        // is created in the loop below.
        final DuplicateNamesCheckResult duplicateNamesResult = duplicationResolver.hasDuplicateNamesResult(duplicationInputList);

        // Each object is handled in its own try block, so a failure is logged and reported for
        // that object and the loop moves on to the next.
        for (
                int i = 0;
                i < bulkCreateForm.getSelectedObjects().size(); i++) {
            // Declared outside the try so the catch block can report the name; it stays null if
            // reading the list throws.
            String sncObjectName = null;
            try {
                sncObjectName = bulkCreateForm.getSelectedObjects().get(i);
                final String sncObjectNameFinal = sncObjectName;
                bulkCreateAsyncReporting.createSyncStart(sncObjectName);

                logger.info("{}/{} - Creating synchronization {}", i + 1, bulkCreateForm.getSelectedObjects().size(), sncObjectName);

                final CreateSynchronizationForm createForm = new CreateSynchronizationForm();
                final SynchronizationSettingsForm settingsForm = new SynchronizationSettingsForm();
                final boolean prepareFormsResult = prepareForms(sncObjectNameFinal, bulkCreateForm, bulkSettingsForm, createForm, settingsForm, sncObjectServiceForType, duplicateNamesResult, bulkCreateAsyncReporting);
                if (prepareFormsResult) {
                    // Each synchronization gets its own deep copy, so the created synchronizations
                    // do not share scheduler objects.
                    final SchedulersForm schedulersFormCopy = schedulersForm.deepCopy();
                    // A separate transaction per synchronization; an exception rolls back only
                    // this one and is handled by the catch below.
                    final Long syncId = transactionalCallbackExecutor.queryInTransaction(() ->
                            createSynchronizationSettings(createForm, settingsForm, schedulersFormCopy, new ColumnMappings(), null, null));
                    bulkCreateAsyncReporting.syncCreated(syncId);
                }

                // Reached for created objects and for duplicates that were skipped, but not when
                // an exception was thrown.
                bulkCreateAsyncReporting.syncProcessed();
            } catch (Exception e) {
                logger.error("Error during creation of {}: {}", sncObjectName, ExceptionUtils.getConcatenatedMessages(e), e);
                bulkCreateAsyncReporting.failedToCreateSync(sncObjectName);
            }
        }
    }

    private ImmutableSet<String> fetchMetaData(final BulkCreateForm bulkCreateForm, final SncObjectService<?> sncObjectService, final BulkCreateAsyncReporting bulkCreateAsyncReporting) {
        logger.info("Fetching metadata.");
        bulkCreateAsyncReporting.fetchMetaDataStart();
        // Non-existing tables and tables without sys_id are skipped instead of failing. The
        // callback reports fetch progress through the same progress object and notification
        // service as the rest of the bulk run.
        final FindSncObjectConfig config = new FindSncObjectConfig(FindSncObjectConfig.SkipNonExistingTables.YES, FindSncObjectConfig.SkipTablesWithoutSysIdColumn.YES,
                new FindSncObjectBatchCreateCallback(
                bulkCreateAsyncReporting.getBulkLoadProgress(),
                bulkCreateAsyncReporting.getType(),
                bulkCreateAsyncReporting.getAsyncNotificationService(),
                        bulkCreateForm.getEntityType())
        );
        sncObjectService.getSncObjects(bulkCreateForm.getSelectedObjects(), config);
        logger.info("Fetching metadata finished.");
        // Read after getSncObjects returns, since the config collects these names while fetching.
        return config.getTablesWithoutSysIdColumn();
    }

    /**
     * Fills both forms for one object from the bulk forms. It returns false only when duplicate
     * handling decides not to create the synchronization; all other problems found here are
     * reported but do not stop creation.
     */
    private boolean prepareForms(final String sncObjectName, final BulkCreateForm bulkCreateForm, final BulkSynchronizationSettingsForm bulkSettingsForm, final CreateSynchronizationForm createForm, final SynchronizationSettingsForm settingsForm, final SncObjectService<?> sncObjectService, DuplicateNamesCheckResult duplicateNamesCheckResult, final BulkCreateAsyncReporting asyncReporting) {
        createForm.setEntityType(bulkCreateForm.getEntityType());
        createForm.setSelectedObject(sncObjectName);
        createForm.setWorkflow(bulkCreateForm.getWorkflow());
        createForm.setResourceType(bulkCreateForm.getResourceType());
        createForm.setDataFormat(bulkCreateForm.getDataFormat());
        createForm.setMirrorDbId(bulkCreateForm.getMirrorDbId());
        createForm.setMirrorFsId(bulkCreateForm.getMirrorFsId());

        // Derived from the mirror DB and file system ids the same way the entity derives its
        // priority id, so duplicates are checked against the same target.
        final Long dbId = SynchronizationEntity.getMirrorDbPriorityId(bulkCreateForm.getMirrorDbId(), bulkCreateForm.getMirrorFsId());
        DuplicationInputMap duplicationInputMap = duplicateNamesCheckResult.toMap(dbId);

        settingsForm.setMirrorDbId(bulkSettingsForm.getMirrorDbId());
        settingsForm.setMirrorFsId(bulkSettingsForm.getMirrorFsId());
        settingsForm.setTags(bulkSettingsForm.getTags());

        // Fetched before the duplicate check because both the default synchronization name and the
        // later checks use this object.
        AbstractSncObject sncObject = sncObjectService.getSncObject(sncObjectName);

        if (duplicateNamesCheckResult.hasDuplicates(sncObjectName, dbId)) {
            //reporting done inside the duplicate resolution
            boolean processDuplicateSynchronizationResult = processDuplicateSynchronization(sncObjectName, duplicationInputMap.get(sncObjectName), bulkSettingsForm, settingsForm, asyncReporting);
            if (!processDuplicateSynchronizationResult) {
                return false;
            }
        } else {
            // Uses the fetched object's name for the synchronization and the selected name for the
            // mirror table.
            settingsForm.setSynchronizationName(getDefaultSynchronizationName(sncObject.getName()));
            settingsForm.setMirrorTableName(getDefaultMirrorTableName(sncObjectName));
        }

        if (SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(createForm.getEntityType())) {
            // Attachment types store files under a directory named after the sanitised
            // synchronization name.
            settingsForm.setLocalDir(FileSystemUtils.sanitizeFilename(settingsForm.getSynchronizationName()));
        }

        if (createForm.getEntityType() == SnowEntityDefinitionType.BACKUP) {
            // Backups use the synchronization name with a trailing "_backup" replaced by an empty
            // string, so "incident_backup" gives the directory "incident".
            settingsForm.setLocalDir(FileSystemUtils.sanitizeFilename(StringUtilsExtension.replaceEndOfString(settingsForm.getSynchronizationName(), "_backup", "")));
            settingsForm.setRetentionPeriod(bulkSettingsForm.getRetentionPeriod());
            settingsForm.setFormat(bulkSettingsForm.getFormat());
            settingsForm.setFormatOld(bulkSettingsForm.getFormat());
        }

        if (createForm.getEntityType() == SnowEntityDefinitionType.BACKUP_ATTACHMENT) {
            settingsForm.setLocalDir(FileSystemUtils.sanitizeFilename(settingsForm.getSynchronizationName()));
            settingsForm.setRetentionPeriod(bulkSettingsForm.getRetentionPeriod());
        }

        // Only reports tables that explicitly lack web service access; creation still proceeds.
        hasWsAccess(sncObject, asyncReporting);

        settingsForm.setDeleteType(bulkSettingsForm.getDeleteType());
        // Bulk-created synchronizations are always enabled.
        settingsForm.setEnabled(true);
        settingsForm.setIncludeInheritedColumns(bulkSettingsForm.isIncludeInheritedColumns());
        settingsForm.setSncEncodedQuery(bulkSettingsForm.getSncEncodedQuery());
        settingsForm.setAutoSchemaUpdate(bulkSettingsForm.getAutoSchemaUpdate());
        settingsForm.setSynchronizationType(bulkSettingsForm.getSynchronizationType());
        settingsForm.setReferenceFieldType(bulkSettingsForm.getReferenceFieldType());
        settingsForm.setRotation(bulkSettingsForm.getRotation());
        // An unparsable query is reported, but the object is still created with that query.
        hasInvalidQuery(settingsForm.getSncEncodedQuery().getRawQuery(), sncObject, asyncReporting);
        // Tables without inherited columns synchronize only their own columns. Views, and tables
        // with inherited columns, get every column identifier for the entity type.
        if (sncObject instanceof Table table && !bulkSettingsForm.isIncludeInheritedColumns()) {

            settingsForm.setToSynchronize(table.getColumns().getColumnsIdentifiers());
        } else {
            settingsForm.setToSynchronize(sncObject.getAllColumnIdentifiers(createForm.getEntityType()));
        }

        return true;
    }

    /**
     * Pairs each selected name with its default synchronization and mirror table names, all
     * targeting the same mirror database, for the duplicate check.
     */
    private DuplicationInputList getDuplicationInputs(final List<String> objectNames, final MirrorDbInfo mirrorDbInfo) {
        final DuplicationInputList inputs = new DuplicationInputList(objectNames.size());
        for (final String objectName : objectNames) {
            inputs.add(new DuplicationInput(
                    objectName,
                    getDefaultSynchronizationName(objectName),
                    getDefaultMirrorTableName(objectName),
                    mirrorDbInfo)
            );
        }
        return inputs;
    }

    /**
     * IGNORE skips the object and reports it. RENAME takes new, non-conflicting names from the
     * resolver. Any other resolution type, including null, also returns false, but without
     * reporting or logging.
     */
    private boolean processDuplicateSynchronization(final String objectName, final DuplicationInput duplicationInput, final BulkSynchronizationSettingsForm bulkSettingsForm, SynchronizationSettingsForm settingsForm, BulkCreateAsyncReporting bulkCreateAsyncReporting) {
        if (CreateBulkDupliceResolutionType.IGNORE == bulkSettingsForm.getDuplicationResolutionType()) {
            bulkCreateAsyncReporting.duplicateSyncSkipped(objectName);
            logger.info("Not creating synchronization of '{}' because it already exists.", objectName);
            return false;
        } else if (CreateBulkDupliceResolutionType.RENAME == bulkSettingsForm.getDuplicationResolutionType()) {
            DuplicationOutput duplicationOutput = duplicationResolver.resolveDuplicateNames(duplicationInput);

            settingsForm.setSynchronizationName(duplicationOutput.getNewSyncName());
            settingsForm.setMirrorTableName(duplicationOutput.getNewMirrorTableName());

            bulkCreateAsyncReporting.duplicateSyncRenamed(objectName);
            logger.info("Renaming synchronization of '{}' because it already exists.", objectName);
            return true;
        }
        return false;
    }

    /**
     * Only tables are checked. A null flag counts as unknown and is not reported; only an explicit
     * false is.
     */
    private void hasWsAccess(AbstractSncObject sncObject, BulkCreateAsyncReporting asyncReporting) {
       if (sncObject instanceof Table table) {
           if (table.getWsAccess() != null && !table.getWsAccess()) {
               asyncReporting.tableWithoutWebServiceAccess(sncObject.getName());
           }
       }
    }

    private void hasInvalidQuery(String query, AbstractSncObject sncObject, BulkCreateAsyncReporting asyncReporting) {
        // Views are parsed as VIEW; every other object type is parsed as TABLE.
        SnowEntityDefinitionType type = sncObject instanceof View ? SnowEntityDefinitionType.VIEW : SnowEntityDefinitionType.TABLE;
        String sncObjectName = sncObject.getName();

        try {
            sncEncodedQueryBuilder.parseQuery(query, sncObjectName, type);
        } catch (QueryParsingException e) {
            // Only parse failures are caught and reported. Other exceptions reach the per-object
            // catch in prepareAndCreateSynchronizations and fail that synchronization.
            asyncReporting.tableWithInvalidQuery(sncObjectName);
        }
    }

    /**
     * Get {@link SnowEntityDefinitionType} for which child implementation {@link AbstractSynchronizationSettingsService} is designed for.
     *
     * @return {@link SnowEntityDefinitionType}
     */
    protected abstract SnowEntityDefinitionType getSupportedType();

    @Override
    public void dropMirrorTables(final SynchronizationEntity sync) {
        // The database is chosen by the synchronization's priority mirror DB id, the same lookup
        // used for column changes.
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();
        for (MirrorTableEntity mirrorTable : sync.getMirrorTables()) {
            // Tables that are already gone cause no error.
            mirrorDatabaseService.deleteTableIfExists(mirrorTable.getName());
        }
    }

    @Override
    public void dropTemporaryTables(final SynchronizationEntity sync) {
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();

        for (MirrorTableEntity mirrorTable : sync.getMirrorTables()) {
            // The resume table is dropped only alongside a temporary table, so a synchronization
            // without a temporary name keeps no resume table either.
            if (mirrorTable.getTmpName() != null) {
                mirrorDatabaseService.deleteTableIfExists(mirrorTable.getTmpName());
                mirrorDatabaseService.deleteTableIfExists(mirrorTable.getTmpNameResume());
            }
        }
    }

    /**
     * Ensures that table has sys_id column.
     *
     * @param sncObject table or view
     */
    protected void enforceSysIdColumnPresent(final AbstractSncObject sncObject) {
        // The message names the object; the exception type lets callers tell this case apart from
        // other failures.
        if (!sncObject.getAllColumns().containsColumn("sys_id")) {
            throw new NoSysIdColumnException("Failed to find sys_id for " + sncObject.getName());
        }
    }

    @Override
    public boolean supports(Object type) {
        // Reference equality; a type other than the supported one, including null, never matches.
        return type == getSupportedType();
    }

    @PostConstruct
    public void afterInit() {
        // Runs after injection, so strategy is set. Both lookups use the subclass's supported
        // type, and the update paths need these fields to be set.
        snowObjectConfigurator = strategy.find(getSupportedType(), SnowObjectConfigurator.class);
        sncObjectService = strategy.find(getSupportedType(), SncObjectService.class);
    }
}
