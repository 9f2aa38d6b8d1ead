/*
 * Prepares a sync run for temporary-table use. On a fresh start it decides whether data goes to
 * temporary tables, deletes leftover temporary data, and assigns temporary names to the mirror
 * tables, in that order. The naming step reads the flag set by the first step. A resumed sync
 * skips all three steps and only logs the temporary names already in use.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.domain.activity.ActivityType;
import com.lordeTia.domain.activity.MetaDataChange;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl.TargetInitializer;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.StringUtilsExtension;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyncToTmpTableInitializingTask extends BaseMirrorTask {

  private static final String LOG_PREFIX = "Temp. table: ";
  @Autowired
  private TargetInitializer targetInitializerDelegate;
  @Autowired
  private MirrorDatabases mirrorDatabases;

  @Override
  public void execute(MirrorJobData jobData) {
    // Resuming keeps the existing temporary tables and the flag from the earlier run; recomputing
    // either here would discard that state.
    if (jobData.getSyncStart().getMode() == SyncStart.Mode.RESUME_THE_LAST_SYNC) {
      handleResume(jobData);
      return;
    }

    initUseSyncToTmpTable(jobData);
    deleteMirrorTables(jobData);
    initMirrorTableNames(jobData);
  }

  private void initMirrorTableNames(MirrorJobData jobData) {
    // Names are assigned with temporary-table sync on, and also whenever the replication config
    // merges instead of upserting.
    if (jobData.useSyncToTmpTable() ||
        mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
            .getReplicationConfig().usesMergeInsteadOfUpsert()) {
      // An existing temporary name is kept. A new one is generated only when the stored name is
      // empty or null, using the entity id and the mirror-table count.
      synchronizationService.setTmpMirrorTableName(jobData.getSyncId(),
          (mirrorTableEntity, mirrorTablesCount) -> {
        String tmpMirrorTableName = mirrorTableEntity.getTmpName();
        if (!StringUtilsExtension.hasLength(tmpMirrorTableName)) {
          tmpMirrorTableName = targetInitializerDelegate.getTmpTableName(jobData.getSync(),
              mirrorTableEntity.getEntityId(), mirrorTablesCount);
        }
        return tmpMirrorTableName;
      });
      // Reloads the sync so the job data sees the names just stored.
      setSyncToJobData(jobData);
    }
  }

  private void deleteMirrorTables(MirrorJobData jobData) {
    // The sync is reloaded only when deleteTmpData reports at least one deletion.
    int deletedCount = taskLogger.callWithPrefix(LOG_PREFIX, () ->
        targetInitializerDelegate.deleteTmpData(jobData)
    );

    if (deletedCount > 0) {
      setSyncToJobData(jobData);
    }
  }

  private void initUseSyncToTmpTable(MirrorJobData jobData) {
    // Only tables and views can use temporary tables; archives and other types always get false.
    if (!(jobData.getSncObjectType() == SnowEntityDefinitionType.TABLE
        || jobData.getSncObjectType() == SnowEntityDefinitionType.VIEW)) {
      jobData.setUseSyncToTmpTable(false);
      return;
    }

    ActivityLogViewEntity lastLog =
        getActivityLogService().findLastFinishedActivityLog(jobData.getSync().getEntityId());

    // With no earlier finished log, both checks on the last log are false.
    boolean lastLogWasCleanup = lastLog != null && ActivityType.CLEANUP == lastLog.getType();
    boolean lastLogWasMetaDataChange = lastLog != null && ActivityType.META_DATA_NON_UPDATABLE_CHANGE == lastLog.getType();
    boolean thisLogHasNonUpdatableChange =
        jobData.getActivityLog().getMetaDataChange() == MetaDataChange.NON_UPDATABLE_CHANGE;

    boolean atLeastOnMirrorTableExists = targetInitializerDelegate.atLeastOnMirrorTableExists(jobData.getSync());

    // Every general condition must hold: the option is enabled, the sync is not a difference sync
    // or a backup type, and a mirror table exists. At least one trigger must also hold. For
    // example, an enabled full sync with an existing table in CLEAN_AND_SYNC mode gives true. The
    // same sync in a normal mode, with no earlier cleanup or metadata change and a delete type
    // other than TRUNCATE, gives false.
    jobData.setUseSyncToTmpTable(
        jobData.getOptions().getCleanAndSyncToTmpTable().isEnabled() &&
            !jobData.isDifferenceSync() &&
            jobData.getSync().isNotBackupTypeAndIsNotBackupAttachmentType() &&
            atLeastOnMirrorTableExists &&
            (
                lastLogWasCleanup ||
                    lastLogWasMetaDataChange ||
                    DeleteType.TRUNCATE == jobData.getMirrorJobSync().getDeleteType() ||
                    jobData.getSyncStart().getMode() == SyncStart.Mode.CLEAN_AND_SYNC ||
                    jobData.getSyncStart().getMode() == SyncStart.Mode.RESUME_THE_LAST_SYNC ||
                    thisLogHasNonUpdatableChange
            )
    );

    if (jobData.useSyncToTmpTable()) {
      log("Temp. table: All data will be synchronized to temporary table.");
    }
  }

  /**
   * Only logs; the flag and the temporary names come from the resumed job data.
   */
  private void handleResume(MirrorJobData jobData) {
    if (jobData.useSyncToTmpTable()) {
      final List<MirrorTableEntity> mirrorTables = jobData.getSync().getMirrorTables();
      log("Resuming synchronization to the temporary mirror table: %s",
          StringUtilsExtension.join(mirrorTables.stream()
              .map(MirrorTableEntity::getTmpName)
              .collect(Collectors.toList()), ", "));
    }
  }


  @Override
  public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync,
                                  DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
    // Merge-configured databases run this task for any entity type; otherwise only tables, views
    // and archives qualify.
    return mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().usesMergeInsteadOfUpsert() ||
        SnowEntityDefinitionType.TABLE_VIEW_AND_ARCHIVE_SET.contains(type);
  }


}
