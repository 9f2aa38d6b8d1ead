/*
 * Prepares and removes the local intermediary files that a synchronization writes for its mirror
 * database. execute first deletes this sync's leftover files from the configured temporary
 * directory and, for fresh runs against a database, clears the sync's files in cloud storage. It
 * then gives each IntermediaryFileMigration an executor supplier that writes DATA files. cleanup
 * repeats the local deletion unless the sync failed. The task only runs when the mirror database's
 * replication config uses intermediary files.
 */
package com.lordeTia.service.mirror.tasks.replication;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNamingInternal;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.impl.IntermediaryFileExecutorSupplier;
import com.lordeTia.service.mirror.migration.impl.IntermediaryFileMigration;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.mirror.tasks.replication.intermediaryFile.IntermediaryFileMirrorColumns;
import com.lordeTia.service.scheduler.SyncStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntermediaryFileInitializingTask extends BaseMirrorTask implements DurationTrackingSupport {

  @Autowired
  private MirrorDatabases mirrorDatabases;

  @Autowired
  private IntermediaryFileExecutorSupplier intermediaryFileExecutorSupplier;

  @Autowired
  private IntermediaryFileMirrorColumns intermediaryFileMirrorColumns;

  @Override
  public void execute(MirrorJobData jobData) {

    // A null status passes the FAILED guard, so leftovers are deleted here whenever the job has a
    // sync.
    cleanupOldIntermediaryFiles(jobData, null);

    final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases
        .findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId());
    final ReplicationConfig replicationConfig = mirrorDatabaseWrapper.getReplicationConfig();
    // Only fresh runs clear cloud storage, so a resumed job keeps the files already stored for its
    // sync. Row counting is switched off for this deletion.
    if (!jobData.isResumed() && replicationConfig.usesDatabase()) {
      mirrorDatabaseWrapper.getCloudStorageFacade()
          .deleteFilesBelongingToSync(
        jobData.getSyncInfo(),
              CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
    }

    // Configs that store data to files keep the column order as given; all others get SORTED
    // columns.
    final FileWriter.ColumnOrder columnOrder = replicationConfig.storesDataToFiles() ? FileWriter.ColumnOrder.KEEP : FileWriter.ColumnOrder.SORTED;

    // Only IntermediaryFileMigration instances receive a supplier. Each one is built with that
    // migration's own target shard, while columns, naming type, column order and view info are the
    // same for all.
    jobData.getMigrations()
        .stream()
        .filter(m -> m instanceof IntermediaryFileMigration)
        .map(m -> (IntermediaryFileMigration) m)
        .forEach(m -> m.setIntermediaryFileWriterExecutorSupplier(
            intermediaryFileExecutorSupplier.create(
                jobData,
                intermediaryFileMirrorColumns.get(jobData),
                IntermediaryFileNaming.Type.DATA,
                columnOrder,
                m.targetShard(),
                jobData.getSncTable().getMainTable().viewInfo())));
  }

  @Override
  public void cleanup(MirrorJobData jobData, ActivityLogStatus status) {
    // Unlike the call in execute, this passes the real final status, so a FAILED sync leaves its
    // local files in place.
    cleanupOldIntermediaryFiles(jobData, status);
  }

  private void cleanupOldIntermediaryFiles(MirrorJobData jobData, ActivityLogStatus status) {
    // Returns without touching any files when there is no sync or the sync failed.
    if (jobData.getSync() == null || status == ActivityLogStatus.FAILED) {
      return;
    }

    final IntermediaryFileNamingInternal intermediaryFileNaming = new IntermediaryFileNamingInternal();

    final File tmpDirForIntermediaryFiles = mirrorDatabases
        .findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
        .getIntermediaryFileConfig()
        .getTemporaryDir()
        .toFile();

    try {
      // A missing directory means there is nothing to delete.
      if (tmpDirForIntermediaryFiles.exists()) {
        // try-with-resources closes the directory stream that Files.list opens.
        try (final Stream<Path> filesStream = Files.list(tmpDirForIntermediaryFiles.toPath())) {
          filesStream.forEach(intermediaryFilePath -> {
            final File intermediaryFile = intermediaryFilePath.toFile();
            // The exists check skips entries removed after the listing, and belongsToSync limits
            // deletion to this sync's files, so other syncs sharing the directory keep theirs.
            if (intermediaryFile.exists() && intermediaryFileNaming.belongsToSync(intermediaryFile, jobData.getSyncId())) {

              FileUtils.deleteQuietly(intermediaryFile);

              taskLogger.log("Deleted intermediary file: %s", intermediaryFile.getName(), getClass());
            }
          });
        }
      }
    } catch (Exception e) {
      // A listing or deletion error is only logged as a warning, so it does not fail the task or
      // its cleanup.
      taskLogger
        .logWarning("Failed to cleanup intermediary CSV files in %s.", tmpDirForIntermediaryFiles.getAbsolutePath(),
          getClass());
    }
  }

  @Override
  public boolean shouldBeExecuted(SnowEntityDefinitionType snowEntityDefinitionType, MirrorTask.IsDiffSync isDiffSync,
      DatabaseType databaseType, SyncStart syncStart, Long mirrorDbId) {
    // Same gate as the data lake resume task: true only when the mirror database's replication
    // config uses intermediary files.
    return mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().useIntermediaryFiles();
  }

  @Override
  public String getName() {
    return "Intermediary Files:";
  }
}
