/*
 * Writes default values into columns that a schema change has just added to a synchronization's
 * mirror tables. It loads the sync, takes the added columns from the change set and asks
 * RecordListCreator for a one-record list holding their values. It stops early when nothing was
 * added, when the list is empty or when every value is null. Otherwise it builds an upsert config
 * for each existing mirror table, runs updateAllRows under the safeguard and adds up the counts.
 * One UpsertContext is shared by all tables, and its failed sys ids are checked only after the
 * loop, where any failure becomes an exception.
 */
package com.lordeTia.service.synchronization.schemaUpdate.default_value_filler;

import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.SysColumnsProvider;
import com.lordeTia.service.mirror.SysColumnsProviderSupportObject;
import com.lordeTia.service.mirror.tasks.UpsertConfigInitializer;
import com.lordeTia.service.mirror.tasks.initializing.TruncationInitializer;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.util.MirrorColumnUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultValueFillerImpl implements DefaultValueFiller {

  private final Logger logger = LoggerFactory.getLogger(DefaultValueFillerImpl.class);

  private final TaskLogger taskLogger;
  private final SynchronizationService syncService;
  private final MirrorDatabases mirrorDatabases;
  private final RecordListCreator recordListCreator;
  private final UpsertConfigInitializer upsertConfigInitializer;
  private final TruncationInitializer truncationInitializer;
  private final MirrorColumnUtils mirrorColumnUtils;
  private final Strategy strategy;
  private final SafeGuard safeGuard;

  @Autowired
  public DefaultValueFillerImpl(TaskLogger taskLogger,
                                SynchronizationService syncService,
                                MirrorDatabases mirrorDatabases,
                                MirrorColumnUtils mirrorColumnUtils,
                                RecordListCreator recordListCreator,
                                UpsertConfigInitializer upsertConfigInitializer,
                                TruncationInitializer truncationInitializer,
                                Strategy strategy,
                                SafeGuard safeGuard) {
    this.taskLogger = taskLogger;
    this.syncService = syncService;
    this.mirrorDatabases = mirrorDatabases;
    this.recordListCreator = recordListCreator;
    this.upsertConfigInitializer = upsertConfigInitializer;
    this.truncationInitializer = truncationInitializer;
    this.mirrorColumnUtils = mirrorColumnUtils;
    this.strategy = strategy;
    this.safeGuard = safeGuard;
  }

  @Override
  public void fillInDefaultValues(Long syncId,
                                  Changes changes,
                                  AbstractSncObject sncObject) {

    SynchronizationEntity sync = syncService.findSynchronizationWithDetails(syncId);

    // Only added columns matter here, and the per-table changes are merged before they are read so
    // that one list covers every table.
    ChangedColumns columnsAdded = changes.getColumnChangesPerTable().merge().getColumnsAdded();

    // With no new columns there is nothing to fill, so the method returns before building records
    // or touching the mirror database, and it logs nothing.
    if (columnsAdded.isEmpty()) {
      return;
    }

    // The single record carries the values that updateAllRows later writes for the added columns.
    RecordList records = recordListCreator.createRecordListWithOneRecord(sync, sncObject, columnsAdded);

    // An empty list is written to both the task log and the application log, and the method ends
    // without error.
    if (records.isEmpty()) {
      taskLogger.log("Not setting default values into new columns: no records to update.", this.getClass());
      logger.info("[SyncId={}], [SyncName={}] Not setting default values into new columns: no records to update.", syncId, sync.getName());
      return;
    }

    // A record whose values are all null would write nothing useful, so the update is skipped and
    // the added columns are named in both logs.
    if (records.allValuesAreNull()) {
      taskLogger.log("Not setting default values into new columns: no default values found. Columns: %s", columnsAdded, this.getClass());
      logger.info("[SyncId={}], [SyncName={}] Not setting default values into new columns: no default values found. Columns: {}", syncId, sync.getName(), columnsAdded);
      return;
    }

    taskLogger.log("Setting default values into new columns.", this.getClass());
    logger.info("[SyncId={}], [SyncName={}] Setting default values into new columns.", syncId, sync.getName());

    // Created once, outside the loop, so that failed sys ids from every table collect in the same
    // context for the check after the loop.
    UpsertContext upsertContext = new UpsertContext(false);
    MirrorColumns mirrorColumns = mirrorColumnUtils.createMirrorColumns(sync);
    // Mirror columns are built once and adjusted for display value columns before any table is
    // updated. Every table's upsert config receives this same instance.
    mirrorColumnUtils.adjustColumnsForDisplayValues(sync, mirrorColumns);

    // Starts at zero, each table adds its update counts, and the total feeds the final log line.
    Counts counts = Counts.newWithZeros();
    // The mirror database is looked up once by the sync's priority id and reused for every table.
    MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();

    for (MirrorTableEntity mirrorTable : sync.getMirrorTables()) {

      // Tables that are missing from the mirror database are skipped without a log entry. If every
      // table is missing, nothing is updated and the updated count stays zero.
      if (mirrorDatabaseService.tableExists(mirrorTable.getName())) {

        // Each table's config combines that table's existing columns in the mirror database with
        // the shared mirror columns, the truncation setting and the sync's backup and attachment
        // type flags.
        UpsertConfig upsertConfig = upsertConfigInitializer.init(
            truncationInitializer.init(sync),
            sync.isBackupOrBackupAttachmentType(),
            sync.isAttachmentOrArchiveAttachmentType(),
            mirrorDatabaseService.getExistingColumns(mirrorTable.getName()),
            mirrorColumns,
            false,
            true,
            false,
            sncObject,
            sync);

        // The strategy chooses the sys-columns provider from the source object's name and type and
        // the sync's archive plugin option.
        SysColumnsProvider sysColumnsProvider = strategy.find(
            new SysColumnsProviderSupportObject(
                sync.getSnowObject().getName(),
                sync.getSnowObject().getType(),
                sync.getOptions().getArchivePlugin()),
            SysColumnsProvider.class);

        // Both the provider and this list depend only on the sync here. The first entry of the
        // list is what each table's updateAllRows call receives.
        SysColumnsList sysColumns = sysColumnsProvider.getSysColumns(sync);

        // The update runs inside the safeguard for the fill-in-default-value token. The result of
        // Counts.add is reassigned, so dropping that assignment would lose the running total.
        counts = counts.add(safeGuard.with(sync, SafeGuardToken.SYNCHRONIZATION_FILL_IN_DEFAULT_VALUE_TO_NEW_COLS)
            .query(() -> mirrorDatabaseService.updateAllRows(mirrorTable.getName(), records, sysColumns.get(0), upsertContext, upsertConfig)));
      }
    }

    // Checked only after every table has been tried, so a failure in one table does not stop
    // updates to the others. Any failed sys id fails the whole call and skips the success log.
    if (!upsertContext.getFailedSysIds().isEmpty()) {
      throw new LordeTiaException("Failed to updated default values.");
    }

    taskLogger.log("Successfully set default values into new columns. Updated rows: %d", counts.getUpdatedCount(), this.getClass());
    logger.info("[SyncId={}], [SyncName={}] Successfully set default values into new columns. Updated rows: {}", syncId, sync.getName(), counts.getUpdatedCount());
  }
}
