/*
 * Applies a submitted settings form to an existing synchronization. When the target can be
 * cleared, it also works out the column differences and decides whether stored data must be
 * cleared before the mirror schema is updated. The steps run in a fixed order: load the sync,
 * refuse if it is running, call the first callback, snapshot the old state, and configure the
 * entity from the form. It then renames the target, detects column changes, clears if needed,
 * calls the second callback, updates the schema and persists. The boolean result reports whether
 * clearing happened.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.index.impl.IndexReplicationFeatureStateImpl;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.db.MirrorColumnsUpdater;
import com.lordeTia.service.mirror.db.MirrorSchemaUpdater;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.SynchronizationServiceException;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.schemaUpdate.MultipleTablesColumnsToSyncChangeDetector;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.service.synchronization.settings.configurator.InvalidSyncConfigurationException;
import com.lordeTia.service.synchronization.settings.configurator.SynchronizationConfigurator;
import com.lordeTia.service.synchronization.settings.update.renameTarget.TargetRenamer;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;
import com.lordeTia.ws.SncService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class UpdateSyncSettings
{
    private static final Logger logger = LoggerFactory.getLogger(UpdateSyncSettings.class);

    @Autowired protected SynchronizationService synchronizationService;
    @Autowired private SchedulerService schedulerService;
    @Autowired @Qualifier("frontendSncService") protected SncService sncService;
    @Autowired private MultipleTablesColumnsToSyncChangeDetector columnsToSyncChangesDetector;
    @Autowired private MirrorSchemaUpdater mirrorSchemaUpdater;
    @Autowired private TargetRenamer targetRenamer;
    @Autowired private MirrorColumnsUpdater mirrorColumnsUpdater;
    @Autowired private IndexReplicationFeature indexReplicationFeature;
    @Autowired private Strategy strategy;
    @Autowired private UpdateTarget updateTarget;
    @Autowired private ClearSync clearSync;

    /**
     * Returns true only when the clearable branch runs and clearSyncIfNeeded reports a clean. The
     * other branch always returns false. A null columnMappings falls back to the synchronization's
     * current mappings.
     */
    public boolean update(Long syncId,
                          SynchronizationSettingsForm settingsForm,
                          ColumnMappings columnMappings,
                          CleanAndSyncToTmpTable cleanAndSyncToTmpTable,
                          UpdateSyncSettingsCallback callback,
                          ShouldClearSyncCallback shouldClearSyncCallback)
    {
        Assert.notNull(syncId, "Synchronization ID must not be null");
        Assert.notNull(settingsForm, "SynchronizationSettingsForm must not be null");

        SynchronizationEntity sync = synchronizationService.findSynchronization(syncId);

        logger.info("[SyncId={}], [SyncName={}] Starting synchronization update.", syncId, sync.getName());

        // This check comes before anything touches the entity, so a running synchronization is
        // left unchanged.
        if (schedulerService.isRunning(sync)) {
            throw new SynchronizationServiceException("Could not set synchronization settings. " +
                    "Synchronization is currently running.");
        }

        if (columnMappings == null) {
            columnMappings = sync.getColumnMappings();
        }

        // Runs before the snapshot, so whatever the callback changes on the entity becomes part of
        // the previous state that later comparisons use.
        callback.beforeUpdateCallback(sync, settingsForm);

        // The snapshot must be taken before configure, which mutates sync. Every later comparison
        // against previousSync depends on this order.
        SyncSnapshot previousSync = new SyncSnapshot(sync);

        SncObjectService<? extends AbstractSncObject> sncObjectService =
                strategy.find(sync.getSnowObject().getType(), SncObjectService.class);
        AbstractSncObject sncObject = sncObjectService.getSncObject(sync.getSnowObject().getName());

        Optional<TableRotationGroup> tableRotation;
        // The rotation group is fetched only when rotation is enabled; otherwise the configurator
        // receives an empty Optional.
        if (sync.getRotation().isEnabled()) {
            tableRotation = Optional.of(sncService.findTableRotation(sncObject.getName()));
        } else {
            tableRotation = Optional.empty();
        }

        // These features are reused for configuring, change detection and the schema update's
        // index state, so all three agree on whether indexes are replicated.
        ChangesDetectorFeatures changesDetectorFeatures = ChangesDetectorFeatures.withoutColumnUpdates(indexReplicationFeature.isEnabled(sync));

        SynchronizationConfigurator synchronizationConfigurator =
                strategy.find(sync.getSnowObject().getType(), SynchronizationConfigurator.class);

        try {
            synchronizationConfigurator.configure(sync, settingsForm, columnMappings,
                    sncObject, tableRotation, changesDetectorFeatures);
        } catch (InvalidSyncConfigurationException ex) {
            // Rethrown with the synchronization id and name attached.
            throw InvalidSyncConfigurationException.addSyncInfo(ex, sync.getEntityId(), sync.getName());
        }

        // Runs after configure, so it sees the new settings alongside the old snapshot.
        targetRenamer.renameIfNecessary(previousSync, sync);

        // When the target cannot be cleared, only the configured entity is persisted. Change
        // detection, clearing, the second callback and the schema update are all skipped.
        if (updateTarget.canBeCleared(sync)) {
            TableMetaDataList tablesMetaData = sync.getSnowObject().getTablesMetaData();
            SnowColumnEntityListPerTable newColumnsPerTable = tablesMetaData.getColumnsToSyncPerTable();
            SnowColumnEntityListPerTable oldColumnsPerTable = previousSync.getColumnsToSyncPerTable();

            Changes columnsToSyncChanges = columnsToSyncChangesDetector.getChanges(
                    sync.getMirrorDbPriorityId(),
                    sync.getReferenceFieldType(),
                    oldColumnsPerTable,
                    newColumnsPerTable,
                    changesDetectorFeatures,
                    sncObject.tableNamesHierarchy());

            ChangedColumns willChangeInDb = mirrorColumnsUpdater.willChangeInMirrorDb(
                    sync, previousSync, columnsToSyncChanges.getColumnChangesPerTable());

            // Merges the per-table changes, takes the updated columns and removes those the mirror
            // database will apply. For example, updated {a, b, c} minus willChange {a} leaves {b,
            // c}, which exist in the settings but not in the database.
            ChangedColumns updatesNotReflectedToDb = columnsToSyncChanges.getColumnChangesPerTable().merge().getColumnsUpdated().getColumns()
                    .subtract(willChangeInDb);

            logger.info("[SyncId={}], [SyncName={}] Schema changes:\n{}.", syncId, sync.getName(), columnsToSyncChanges);
            logger.info("[SyncId={}], [SyncName={}] Schema changes not reflected to DB:\n{}.", syncId, sync.getName(), updatesNotReflectedToDb);

            // Truncation is always requested here; the clear callbacks narrow it for archive
            // workflows.
            boolean isCleaned = clearSync.clearSyncIfNeeded(sync,
                    previousSync,
                    columnsToSyncChanges.getColumnChangesPerTable(),
                    updatesNotReflectedToDb,
                    true,
                    cleanAndSyncToTmpTable,
                    settingsForm.getNewColumnsTreatment(),
                    shouldClearSyncCallback);

            // Runs after the clear decision and before the schema update, so the callback can see
            // whether data was cleared.
            callback.afterPossibleClearCallback(sync, settingsForm, previousSync, sncObject);

            // The updater receives isCleaned, the temporary-table mode and whether new columns are
            // filled with defaults.
            mirrorSchemaUpdater.updateSchema(sync,
                    previousSync,
                    settingsForm,
                    isCleaned,
                    sncObject,
                    columnsToSyncChanges,
                    updatesNotReflectedToDb,
                    cleanAndSyncToTmpTable.isEnabled(),
                    settingsForm.getNewColumnsTreatment() == NewColumnsTreatment.FILL_DEFAULT,
                    IndexReplicationFeatureStateImpl.from(changesDetectorFeatures.indexesEnabled()));

            // Persisted only after the schema update.
            synchronizationService.persistAndFillInUpdatedOn(sync);

            logger.info("[SyncId={}], [SyncName={}] Synchronization settings updated", syncId, sync.getName());

            return isCleaned;
        } else {
            synchronizationService.persistAndFillInUpdatedOn(sync);
            logger.info("[SyncId={}], [SyncName={}] Synchronization settings updated", syncId, sync.getName());
            return false;
        }
    }
}
