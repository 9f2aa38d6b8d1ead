/*
 * Removes existing mirror data for table, view and archive syncs before the upsert, through one of
 * three paths. If the replication config stores data to files, the sync's cloud-storage files are
 * deleted. If the sync rotates into a single table, only the records of selected shards are
 * deleted. Otherwise the whole target table is truncated. Resumed syncs that already have data,
 * and syncs writing to a temporary table, skip deletion entirely. Deleted counts go into the job
 * counts, and the activity log is updated only when a deletion path ran.
 */
package com.lordeTia.service.mirror.tasks.replication;

import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.tasks.AbstractTruncateBeforeUpsertTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class TruncateBeforeUpsertTask extends AbstractTruncateBeforeUpsertTask {

  @Override
  protected void deleteDataFromMirrorTable(MirrorJobData jobData,
      Migration migration, Optional<String> sncShardTableName, Optional<String> shardName) {
    // A resumed run whose initial total is non-zero keeps what earlier runs wrote. A resumed run
    // with an initial total of 0 still truncates.
    if (jobData.getSyncStart().getMode() == SyncStart.Mode.RESUME_THE_LAST_SYNC &&
        jobData.getMirrorJobCounts().getInitialCounts().getTotalCount() != 0)
    {
      log("Not truncating table because the synchronization was resumed.");
      return;
    }

    // With temporary-table sync the target stays untouched here; SyncToTmpTableFinalizingTask
    // replaces its contents later.
    if (jobData.useSyncToTmpTable()) {
      log("Not truncating table because the synchronization is synchronizing data to tmp table.");
      return;
    }

    taskLogger.logDeletingType(jobData.getMirrorJobSync().getDeleteType(), getClass());

    MirrorDatabaseWrapper mirrorDatabaseWrapper =
        mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId());

    // File storage is checked first, so a file-storing sync ignores its rotation setting.
    if (mirrorDatabaseWrapper.getReplicationConfig().storesDataToFiles()) {
      deleteAllFilesFromCloudStorage(jobData, mirrorDatabaseWrapper);
    } else if (jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE){
      // Sorting uses ShardToClear's natural order, which gives a stable deletion order across
      // shards.
      List<MirrorJobData.ShardToClear> shardsToClear = jobData.getShardsToClear().values().stream()
          .sorted()
          .toList();

      MirrorDatabaseService mirrorDatabaseService =
          mirrorDatabaseWrapper.getMirrorDatabaseService();

      // With several migrations, each call clears only the shard it was given. For example, shards
      // "1", "2" and "3" with shardName "2" leave only "2". With a single migration, every listed
      // shard is cleared in one call.
      if (jobData.getMigrations().size() > 1 && shardName.isPresent()) {
        shardsToClear = shardsToClear.stream()
            .filter(it -> Objects.equals(it.getNumber(), shardName.get()))
            .toList();
      }

      // With no shards to clear, nothing is deleted and the deleted count is left as it was.
      if (!shardsToClear.isEmpty()) {
        long totalDeletedCount = 0;
        for (MirrorJobData.ShardToClear shardToClear : shardsToClear) {
          String shardNumber = shardToClear.getNumber();
          log("Deleting data of shard '%s' from '%s'", shardNumber,
              migration.getTargetName());
          long deletedCount = mirrorDatabaseService.deleteRecords(
              migration.getTargetName(),
              shardNumber,
              jobData.getSncTable().getMainTable().getSysColumns(),
              jobData.getOptions().getDeleteConfig());
          totalDeletedCount += deletedCount;
          // The running total is written after each shard. Shards deleting 10 and then 5 records
          // store 10 and then 15, so a failure part-way still reports what was already removed.
          jobData.getMirrorJobCounts().setDeletedCount(totalDeletedCount);
          log("Deleted data of shard '%s' from '%s': %d", shardNumber,
              migration.getTargetName(), deletedCount);
        }
      }

    } else {
      truncateTable(jobData, migration, sncShardTableName, mirrorDatabaseWrapper);
    }

    // Reached by all three deletion paths but not by the early returns above.
    updateLog(jobData);
  }

  /**
   * Counts the rows first, because after the delete the count would be zero. It then empties the
   * table and copies the count to the matching shard entry when one exists.
   */
  private void truncateTable(MirrorJobData jobData, Migration migration,
      Optional<String> sncShardTableName, MirrorDatabaseWrapper mirrorDatabaseWrapper) {
    log("Truncating table '%s'", migration.getTargetName());
    MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();
    Long numberOfRows = mirrorDatabaseService.getNumberOfRows(migration.getTargetName(), Conditions.empty());
    jobData.getMirrorJobCounts().setDeletedCount(numberOfRows.intValue());
    mirrorDatabaseService.deleteAllDataFromTable(migration.getTargetName(), jobData.getSncTable().getMainTable().getSysColumns(), jobData.getOptions().getDeleteConfig());

    // The shard entry is updated only when a shard table name is given and is already a key in the
    // shards-to-clear map.
    if (sncShardTableName.isPresent() && jobData.getShardsToClear().containsKey(sncShardTableName.get())) {
      jobData.getShardsToClear().get(sncShardTableName.get()).setDeleted(numberOfRows);
    }
    log("Table truncated (%s, %,d records)", migration.getTargetName(), numberOfRows);
  }

  /**
   * Rows are not counted (DO_NOT_COUNT_ROWS), so this path leaves the job's deleted count
   * unchanged.
   */
  private void deleteAllFilesFromCloudStorage(MirrorJobData jobData,
      MirrorDatabaseWrapper mirrorDatabaseWrapper) {
    log("Deleting all files from cloud storage.");
    if (!jobData.useSyncToTmpTable()) {
      mirrorDatabaseWrapper.getCloudStorageFacade()
          .deleteFilesBelongingToSync(jobData.getSyncInfo(),
              CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
    }
    log("Deleted all files from cloud storage.");
  }


  @Override
  public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync,
                                  DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
    // Applies to tables, views and archives; attachments are handled by
    // TruncateBeforeUpsertAttachmentsTask.
    return SnowEntityDefinitionType.TABLE_VIEW_AND_ARCHIVE_SET.contains(type);
  }
}
