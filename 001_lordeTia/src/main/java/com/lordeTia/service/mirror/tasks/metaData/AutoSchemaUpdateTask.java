/*
 * Runs as a mirror task that reloads table metadata from ServiceNow, asks the changes detector for
 * column and index differences against stored metadata, and records the result on the job data.
 * When the Auto Schema Update setting is on, it rebuilds two column identifier sets, one to sync
 * and one to exclude, and hands them to a settings service that updates metadata and either leaves
 * the mirror schema alone or also alters the mirror table. When only schema change notification is
 * on, just the latest metadata is stored. If the settings service reports the mirror table was
 * cleared, the job is switched to a full reload and, when requested, the cleared row count is
 * logged. The row count has to be taken before the mirror table update, because that update may
 * clear the table.
 */
package com.lordeTia.service.mirror.tasks.metaData;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.BackupType;
import com.lordeTia.domain.activity.MetaDataChange;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.dto.snc.ColumnIdentifier;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.dto.snc.TableColumnNameAndSysId;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.ColumnsNotToUpdate;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.notification.SynchronizationNotificationService;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChanges;
import com.lordeTia.service.synchronization.schemaUpdate.SingleTableChanges;
import com.lordeTia.service.synchronization.schemaUpdate.SysIdReassignment;
import com.lordeTia.service.synchronization.settings.ColumnsSettingsUpdateResult;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsServiceStrategy;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.util.lang.NumberUtils;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Implements the Auto-Schema-Update between SNC and Mirror DB. Method execute is doing the main work.
 *
 * Method execute loads up-to-date table metadata from SNC and compares them to metadata stored in LordeTia.
 * If there are changes, they are reflected in metadata and, when Auto Schema Update is enabled, in the mirror database.
 * Some changes require clearing already synchronized data.
 */
@Component
public class AutoSchemaUpdateTask extends BaseMirrorTask implements DurationTrackingSupport {
    private static final String PREFIX = "Auto Schema Update: ";

    @Autowired
    private SynchronizationSettingsServiceStrategy syncSettingsServiceStrategy;
    @Autowired
    private ActivityLogService activityLogService;
    @Autowired
    private SynchronizationNotificationService syncNotificationService;
    @Autowired
    private AutoSchemaUpdateChangesDetector changesDetector;
    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Defaults to true. When false, rows are not counted before a clearing update, so numberOfRows
     * stays null and no per-table row count is logged for database mirrors.
     */
    @Value("${lordeTia.replication.autoSchemaUpdate.countAndLogDeletedRecords:true}")
    private boolean countAndLogDeletedRecords;

    /**
     * Both flags are read up front. The detector receives the Auto Schema Update flag, and each
     * later branch depends on one or both flags, so every run writes a step result key.
     */
    @Override
    public void execute(final MirrorJobData jobData) {
        AutoSchemaUpdateConfig autoSchemaUpdateConfig = jobData.getMirrorJobSync().getAutoSchemaUpdateConfig();
        boolean autoSchemaUpdateEnabled = autoSchemaUpdateConfig.isEnabled();
        boolean schemaChangeNotificationEnabled = syncNotificationService.shouldNotifyAboutSchemaChange(jobData.getSync().getEntityId());

        // With both features off nothing is loaded, and the step is marked FINISHED_NOT_RUN
        // instead of finished.
        if (!autoSchemaUpdateEnabled && !schemaChangeNotificationEnabled) {
            log("Not loading and updating metadata from ServiceNow because both Auto Schema Update and metadata change notification are disabled.");
            jobData.getPhaseManager().setStepResultKey("success.asuAndNotificationsDisabled");
            jobData.getPhaseManager().setStepFinalStatus(Status.FINISHED_NOT_RUN);
            return;
        }

        logMetaDataLoadingStart(autoSchemaUpdateEnabled, schemaChangeNotificationEnabled);
        // Starts at zero so a run that clears nothing reports zero; only logThatTableWasCleaned
        // sets a real value.
        jobData.getMirrorJobCounts().setUpdateMetadataDeletedCount(0); // this shall be updated later, if relevant (if meta data changed)

        Changes changes = changesDetector.getChanges(jobData, autoSchemaUpdateEnabled);

        // Both change sets are stored before the changeOccurred check, so later steps receive them
        // whichever branch runs.
        jobData.setColumnChangesPerTable(changes.getColumnChangesPerTable());
        jobData.setIndexChangesPerTable(changes.getIndexChangesPerTable()); // store changes for further processing
        if (changes.changeOccurred()) { // if there is no change, keep metadata intact
            SynchronizationSettingsService syncSettingsService = syncSettingsServiceStrategy.getService(jobData.getSncObjectType());

            if (autoSchemaUpdateEnabled) { // execution of the following branch (logic) is subject of auto-schema-update setting
                // get all column identifiers which should not be synchronized
                ColumnIdentifierSet columnIdentifiersToExclude = jobData.getSnowObject().getAllColumnsToExcludeIdentifiers();
                // The exclusion set comes from the stored object and may still hold a column's old
                // sys id. Swapping in the new sys id keeps removeAll matching current identifiers.
                // Example: if column sys id A was reassigned to B, the excluded (A, prefix)
                // becomes (B, prefix), so B is removed from the sync set.
                applyReassignmentsToIdentifierSet(columnIdentifiersToExclude, changes.getColumnChangesPerTable().merge().getColumnsSysIdReassigned());

                // get all column identifiers which can be synchronized
                ColumnIdentifierSet columnIdentifiersToSync = jobData.getSncObject().getAllColumnIdentifiers(jobData.getSncObjectType());
                // The sync set starts as every column currently known for the object minus the
                // excluded columns.
                columnIdentifiersToSync.removeAll(columnIdentifiersToExclude);

                if (!jobData.getMirrorJobSync().getAutoSchemaUpdateConfig().isAddNewColumns()) {
                    // if new columns should be ignored, moves them to "to exclude" set
                    ColumnIdentifierSet columnIdentifiersToSyncInDB = jobData.getSnowObject().getAllColumnsToSyncIdentifiers();
                    applyReassignmentsToIdentifierSet(columnIdentifiersToSyncInDB, changes.getColumnChangesPerTable().merge().getColumnsSysIdReassigned());
                    // New columns are those that are syncable now but absent from the stored sync
                    // set. Example: current columns x, y, z with stored sync set x, y gives new
                    // {z}, which moves from sync to exclude.
                    ColumnIdentifierSet newColumnIdentifiers = new ColumnIdentifierSet(columnIdentifiersToSync).subtract(columnIdentifiersToSyncInDB);
                    columnIdentifiersToSync.removeAll(newColumnIdentifiers);
                    columnIdentifiersToExclude.addAll(newColumnIdentifiers);
                }

                if (!jobData.getSync().isIncludeInheritedColumns()) {
                    // if inherited columns shouldn't be synchronized, moves them to "to exclude" set
                    ColumnIdentifierSet allInherited = jobData.getSncObject().getAllColumns().getColumnsIdentifiers().subtract(jobData.getSncObject().getAllColumnsWithoutInherited().getColumnsIdentifiers());
                    columnIdentifiersToSync.removeAll(allInherited);
                    columnIdentifiersToExclude.addAll(allInherited);
                }

                if (autoSchemaUpdateConfig.isKeepDeletedColumns()) {
                    // deleted columns should be kept: their names are remembered as columns to sync
                    ImmutableList<TableColumnNameAndSysId> snowColumnsToKeep = new ColumnsNotToUpdate().prepareTableColumnNameAndSysIdColumnsNotToUpdate(jobData.getSncObject(), jobData.getSync(),
                            changes.getColumnChangesPerTable().merge().getColumnsSysIdReassigned().stream().map(SysIdReassignment::oldSysId).collect(Collectors.toSet()));

                    columnIdentifiersToSync.addAll(snowColumnsToKeep.stream().map(TableColumnNameAndSysId::getColumnIdentifier).toList());
                }

                NewColumnsTreatment newColumnsTreatment = NewColumnsTreatment.from(autoSchemaUpdateConfig);
                DeletedCount numberOfRows = null;
                boolean shouldStartCleaningJob = jobData.getOptions().getCleanAndSyncToTmpTable().shouldStartCleaningJob();
                ColumnsSettingsUpdateResult updateResult;

                // When syncing into a temporary table and no cleaning job is to start, only
                // metadata changes and the mirror schema is not touched.
                if (jobData.useSyncToTmpTable() && !shouldStartCleaningJob) {
                    log("Updating metadata. Not updating mirror database schema.");
                    updateResult = syncSettingsService.updateColumns(jobData.getSync().getEntityId(), columnIdentifiersToSync, columnIdentifiersToExclude,
                            jobData.getSncObject(), changes, autoSchemaUpdateConfig, jobData.getOptions().getCleanAndSyncToTmpTable(), newColumnsTreatment);
                } else {
                    // The count is taken only when counting is configured, the sync has mirror
                    // tables, clean-to-tmp-table is disabled and the service predicts the table
                    // will be cleared. It must run before updateColumnsAndMirrorTable, which may
                    // clear the rows being counted.
                    if (countAndLogDeletedRecords && wantToLogTableWasCleaned(jobData) && syncSettingsService.checkMirrorTableWillBeCleared(jobData.getSync().getEntityId(),
                            columnIdentifiersToSync, columnIdentifiersToExclude, jobData.getSncObject(), changes, autoSchemaUpdateConfig, jobData.getOptions().getCleanAndSyncToTmpTable(),
                            newColumnsTreatment)) {
                        numberOfRows = countNumberOfRowToDelete(jobData);
                    }

                    log("Updating metadata and mirror database schema.");
                    updateResult = syncSettingsService.updateColumnsAndMirrorTable(jobData.getSync().getEntityId(), columnIdentifiersToSync, columnIdentifiersToExclude,
                            jobData.getSncObject(), changes, autoSchemaUpdateConfig, jobData.getOptions().getCleanAndSyncToTmpTable(), newColumnsTreatment);
                }

                // Any cleared table makes this a non-updatable change. The null synchronize-from
                // date and FULL backup type then force the next download to fetch all data.
                MetaDataChange metaDataChange = MetaDataChange.UPDATABLE;
                if (updateResult.isMirrorTableCleared()) {
                    metaDataChange = MetaDataChange.NON_UPDATABLE_CHANGE;
                    // Cleaning is logged only when a cleaning job is to start. That case always
                    // takes the else branch above, where numberOfRows may have been counted.
                    if (shouldStartCleaningJob) {
                        logThatTableWasCleaned(jobData, numberOfRows);
                    }
                    jobData.setSynchronizeFromDate(null);  // force full reload
                    jobData.getActivityLog().setBackupType(BackupType.FULL);
                }
                jobData.getActivityLog().setMetaDataChanged(metaDataChange);
                // Persists the metadata-change marker and backup type written above.
                activityLogService.updateChangeableFields(jobData.getActivityLog());

                if (!updateResult.getColumnUpdatesNotReflectedToMirrorDb().isEmpty()) {
                    log("Columns which did not require an update (nor a drop) in mirror DB: %s", StringUtilsExtension.join(updateResult.getColumnUpdatesNotReflectedToMirrorDb().getNames(),
                            ", "));
                    jobData.setColumnChangesPerTable(changes.getColumnChangesPerTable().makeColumnUpdatesNotReflectedToMirrorDbAware(updateResult.getColumnUpdatesNotReflectedToMirrorDb()));
                }
                log("Metadata and mirror database schema have been updated.");
            } else {
                log("Updating metadata. Mirror database schema will be intact.");
                // No identifier sets are built here; only the stored latest metadata is replaced
                // with the detected changes.
                syncSettingsService.updateLatestColumnsMetaData(jobData.getSync().getEntityId(), changes); // update only latest (=current) metadata
                log("Metadata has been updated.");
            }

            setPhaseAndStepResult(jobData, autoSchemaUpdateEnabled, changes);
            setSyncToJobData(jobData); // update in-memory jobData with new values
        } else {
            // With no change, the result key only states whether indexes were also compared, based
            // on the index replication option.
            if (jobData.getOptions().isIndexReplicationEnabled()) {
                log("Not updating metadata because no column or index have been added, updated or removed in ServiceNow.");
                jobData.getPhaseManager().setStepResultKey("success.noChangesIndexesAndColumns");
            } else {
                log("Not updating metadata: no column has been added, updated or removed in ServiceNow.");
                jobData.getPhaseManager().setStepResultKey("success.noChangesColumns");
            }
        }
    }

    /**
     * The count is the merged column change size, plus the merged index change size when index
     * replication is on. Example: 3 column changes and 2 index changes give 5. Messages are joined
     * by newlines, and an empty entry leaves a blank line between column and index messages.
     */
    private void setPhaseAndStepResult(MirrorJobData jobData, boolean autoSchemaUpdateEnabled, Changes changes) {
        SingleTableChanges allColumnChanges = changes.getColumnChangesPerTable().merge();
        int changesCount = allColumnChanges.size();
        StringList logMessages = allColumnChanges.getLogMessages();

        if (jobData.getOptions().isIndexReplicationEnabled()) {
            IndexChanges allIndexChanges = changes.getIndexChangesPerTable().merge();
            changesCount += allIndexChanges.size();
            logMessages.add("");
            logMessages.addAll(allIndexChanges.getLogMessages());
        }
        String changesAsString = String.join("\n", logMessages);

        if (autoSchemaUpdateEnabled) {
            jobData.getPhaseManager().setStepResultKey("success.changesFoundAndReflected", changesCount, changesAsString);
        } else {
            jobData.getPhaseManager().setStepResultKey("success.changesFoundAndNotReflected", changesCount, changesAsString);
        }
    }

    /**
     * execute calls this only when at least one flag is true, so exactly one branch logs.
     */
    private void logMetaDataLoadingStart(boolean autoSchemaUpdateEnabled, boolean schemaChangeNotificationEnabled) {
        if (autoSchemaUpdateEnabled && schemaChangeNotificationEnabled) {
            log("Loading up-to-date metadata from ServiceNow because both Auto Schema Update and metadata change notification are enabled.");
        } else if (autoSchemaUpdateEnabled) {
            log("Loading up-to-date metadata from ServiceNow because Auto Schema Update is enabled.");
        } else if (schemaChangeNotificationEnabled) {
            log("Loading up-to-date metadata from ServiceNow because metadata change notification is enabled.");
        }
    }

    /**
     * True only when the sync has mirror tables and clean-to-tmp-table is off. Only then does
     * counting rows before a clear apply.
     */
    private boolean wantToLogTableWasCleaned(MirrorJobData jobData) {
        return !jobData.getSync().getMirrorTables().isEmpty() && !jobData.getOptions().getCleanAndSyncToTmpTable().isEnabled();
    }

    /**
     * Writes one message per mirror table. With clean-to-tmp-table on it explains the temporary
     * table swap; otherwise it logs the cleared count, but only if a count was taken. A sync
     * without mirror tables gets a single full-load message.
     */
    private void logThatTableWasCleaned(MirrorJobData jobData, DeletedCount numberOfRows) {
        if (!jobData.getSync().getMirrorTables().isEmpty()) {
            for (MirrorTableEntity mirrorTable : jobData.getSync().getMirrorTables()) {
                if (jobData.getOptions().getCleanAndSyncToTmpTable().isEnabled()) {
                    log("Due to metadata changes LordeTia cannot download incremental changes - it has to download all data instead. Data will be synchronized to temporary table '%s' which will replace current '%s' after the synchronization finishes.",
                            mirrorTable.getTmpName(), mirrorTable.getName());
                } else if (numberOfRows != null) {
                    // Prints "all" for the ALL marker; otherwise the number is the single total
                    // counted over every mirror table of the sync.
                    log("Cleared %s rows from '%s' table in mirror database.", numberOfRows.deletedAll() ? "all" : numberOfRows.count, mirrorTable.getName());

                    // The ALL marker of -2 fails the >= 0 test, so for a non-database mirror the
                    // deleted count stays at the zero set earlier.
                    if (numberOfRows.count != null && numberOfRows.count >= 0) {
                        jobData.getMirrorJobCounts().setUpdateMetadataDeletedCount(numberOfRows.count.intValue());
                    }
                    // Stores the activity log again after each table's count is written.
                    activityLogService.updateChangeableFields(jobData.getActivityLog());
                }
            }
        } else {
            log("Due to metadata changes LordeTia will perform full load synchronization.");
        }
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }

    /**
     * Runs only for entity types in the table, view, backup and archive set, and not in
     * display-values or consistency-check sync modes.
     */
    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType,
                                    SyncStart syncStart, Long mirrorDbId) {
        return SnowEntityDefinitionType.TABLE_VIEW_BACKUP_AND_ARCHIVE_SET.contains(type) && syncStart.getMode() != SyncStart.Mode.DISPLAY_VALUES
                && syncStart.getMode() != SyncStart.Mode.CONSISTENCY_CHECK;
    }

    @Override
    public String getName() {
        return "Auto Schema Update";
    }

    /**
     * Mutates the given set in place. For each reassignment, the first identifier whose sys id
     * equals the old sys id is replaced by one with the new sys id and the same table prefix.
     * Removal happens after the inner loop ends, not during iteration, and reassignments whose old
     * sys id is absent change nothing.
     */
    private static void applyReassignmentsToIdentifierSet(ColumnIdentifierSet identifierSet, List<SysIdReassignment> reassignments) {
        for (SysIdReassignment r : reassignments) {
            ColumnIdentifier toReplace = null;
            for (ColumnIdentifier id : identifierSet) {
                if (id.getColumnSysId().equals(r.oldSysId())) {
                    toReplace = id;
                    break;
                }
            }
            if (toReplace != null) {
                identifierSet.remove(toReplace);
                identifierSet.add(new ColumnIdentifier(r.newSysId(), toReplace.getTablePrefix()));
            }
        }
    }

    /**
     * A non-database mirror returns the ALL marker without counting. Otherwise row counts of all
     * the sync's mirror tables, read with empty conditions through the priority mirror database's
     * service, are summed with nullSafeLongAdd from a null start. If the total is still null, as
     * with no mirror tables, null is returned and no count is logged.
     */
    private DeletedCount countNumberOfRowToDelete(MirrorJobData jobData) {
        DeletedCount numberOfRows = null;
        if (!DatabaseType.isDatabase(jobData.getMirrorDbType())) { // mirror is not a database: all rows count as deleted
            numberOfRows = new DeletedCount(DeletedCount.ALL);
        } else {
            Long numberOfRowsLong = null;
            for (MirrorTableEntity mirrorTable : jobData.getSync().getMirrorTables()) {
                numberOfRowsLong = NumberUtils.nullSafeLongAdd(numberOfRowsLong, mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId()).getMirrorDatabaseService()
                        .getNumberOfRows(mirrorTable.getName(), Conditions.empty()));
            }
            if (numberOfRowsLong != null) {
                numberOfRows = new DeletedCount(numberOfRowsLong);
            }
        }
        return numberOfRows;
    }

    /**
     * Holds the number of rows removed by a clear, or the ALL marker when the mirror is not a
     * database and rows were not counted.
     */
    public static class DeletedCount {
        /**
         * Negative so the >= 0 check in logThatTableWasCleaned never stores it as a real deleted
         * count.
         */
        private static final Long ALL = -2L; // marks that all rows were deleted
        private final Long count;

        public DeletedCount(Long count) {
            this.count = count;
        }

        public boolean deletedAll() {
            return ALL.equals(count);
        }
    }
}
