/*
 * Stops a full-load synchronization of a large table when its replication date columns have no
 * index on the instance side. beforeExecute decides whether the check applies at all, using two
 * configuration properties and the activity log counts. execute then asks SncService, column by
 * column, whether the table and its parent tables have an index on each replication date column. A
 * missing index ends the task with a LordeTiaException, while an answer that cannot be verified
 * only logs and ends the check.
 */
package com.lordeTia.service.mirror.tasks.replication;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.snc.HasIndexResult;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.SourceAndTargetAwareBaseMirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.task.SncObjectParent;
import com.lordeTia.ws.SncService;

import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The scope of this task is to check there is an index on the replication key in main table. If not, the replication is
 * not performed.
 */
@Component
public class CheckIndexTask extends SourceAndTargetAwareBaseMirrorTask {

  private static final String LOG_PREFIX = "CheckIndexTask: ";

  @Autowired
  private SncService sncService;

  @Autowired
  private SncObjectParent sncObjectParent;

  /**
   * Record-count threshold: at or below it the index check is skipped, above it a missing index is
   * an error.
   */
  @Value("${lordeTia.replication.maxRecordsWithoutIndex}")
  private int maxRecordsWithoutIndex;

  /**
   * Defaults to false, so unless the property is set beforeExecute returns at its first guard and
   * no index is ever checked.
   */
  @Value("${lordeTia.replication.denySyncWithoutIndex:false}")
  private boolean denySyncWithoutIndex;

  @Override
  protected boolean beforeExecute(MirrorJobData mirrorJobData, SourceAndMigrationTaskCtx ctx) {
    if (!this.denySyncWithoutIndex) {
      log("Not executing CheckIndexTask because it is disabled.");
      return false;
    }

    // A non-null synchronize-from date marks a run that is not a full load, and only full loads
    // are checked.
    if (mirrorJobData.getSynchronizeFromDate() != null) {
      log("Not executing CheckIndexTask because synchronization is not performing full load synchronization.");
      return false;
    }

    // Equal counts also skip: with a threshold of 100000, exactly 100000 rows to insert returns
    // false, while 100001 returns true.
    if (mirrorJobData.getActivityLog().getTotalToInsert() <= maxRecordsWithoutIndex) {
      log("Synchronization can be performed - total to insert is lower than or equals to %,d.", maxRecordsWithoutIndex);
      return false;
    }

    return true;
  }

  @Override
  protected void execute(MirrorJobData mirrorJobData, SourceAndTarget sourceAndTarget, SourceAndMigrationTaskCtx ctx) {
    // Tests the threshold again, this time against the upsert total, which is a separate counter
    // from the insert total read in beforeExecute.
    if (mirrorJobData.getActivityLog().getTotalToUpsert() > maxRecordsWithoutIndex) {

      final Iterator<?> iterator = sourceAndTarget.getSynchronizationTable().getSysColumns()
          .getReplicationDateColumns().iterator();

      while (iterator.hasNext()) {
        // The cast expects every replication date column entry to be a String; any other element
        // type throws ClassCastException.
        final String replicationColumn = (String) iterator.next();
        log("Verifying index on %s column.", replicationColumn);

        // The table name is passed to hasIndexOn together with the names of its parent tables.
        final List<String> tableNamesIncludingParents = sncObjectParent.getTableNamesIncludingParents(
            mirrorJobData.getSncObject(), sourceAndTarget.getSynchronizationTable().getName());

        final HasIndexResult hasIndexOn = sncService
            .hasIndexOn(tableNamesIncludingParents, replicationColumn);

        if (hasIndexOn.getProbableAclIssue()) {
          log("Could not verify if %s has index on %s. Do you have read permissions to v_db_index table?", sourceAndTarget.getSynchronizationTable().getName(),
              replicationColumn);
          // Returns rather than continuing, so the remaining columns go unchecked and the
          // synchronization is not blocked when the index table cannot be read.
          return;
        }

        if (!hasIndexOn.getvDbIndexExists()) {
          log("Could not verify if %s has index on %s. Table v_db_index does not exist.", sourceAndTarget.getSynchronizationTable().getName(), replicationColumn);
          return;
        }

        if (!hasIndexOn.getHasIndex()) {
          final String message = String.format(
              "%sThere is no index on %s column and number of records to upsert is greater than %,d. Synchronizing big tables without the index impacts performance of your ServiceNow instance. To synchronize the table you have to create an index on %s column.",
              getPrefix(), replicationColumn, maxRecordsWithoutIndex, replicationColumn
          );

          log(message);
          // Throwing is what stops the synchronization of the unindexed table; the message is
          // logged first so it also appears in the task log.
          throw new LordeTiaException(message);
        }
      }
    }
  }

  @Override
  public boolean shouldBeExecuted(SnowEntityDefinitionType snowEntityDefinitionType, MirrorTask.IsDiffSync isDiffSync,
      DatabaseType databaseType, SyncStart syncStart, Long mirrorDbId) {
    // Always true, because all gating happens in beforeExecute, which has the job data.
    return true;
  }

  @Override
  public String getTaskPrefix() {
    return LOG_PREFIX;
  }
}
