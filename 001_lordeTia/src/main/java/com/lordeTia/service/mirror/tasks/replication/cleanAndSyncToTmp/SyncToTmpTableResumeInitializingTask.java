/*
 * On a resumed sync, merges the data left in the temporary tables into the target table before the
 * sync continues.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.resume.MergeAndDeleteTmpTables;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyncToTmpTableResumeInitializingTask extends BaseMirrorTask {

  @Autowired
  private MergeAndDeleteTmpTables mergeAndDeleteTmpTables;
  @Autowired
  private MirrorDatabases mirrorDatabases;

  @Override
  public void execute(MirrorJobData jobData) {
    // With a merge config, the temporary tables' data is deleted after merging. Otherwise the
    // temporary tables are dropped.
    if (mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
        .getReplicationConfig().usesMergeInsteadOfUpsert()
    ) {
      mergeAndDeleteTmpTables.mergeTmpTablesIntoTargetTableAndDeleteAllData(jobData);
    } else {
      mergeAndDeleteTmpTables.mergeTmpTablesIntoTargetTableAndDropTmp(jobData);
    }
  }


  @Override
  public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync,
                                  DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
    // Both conditions must hold: the sync is being resumed, and the mirror database's replication
    // config merges instead of upserting.
    return syncStart.getMode() == SyncStart.Mode.RESUME_THE_LAST_SYNC &&
        mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().usesMergeInsteadOfUpsert();
  }

}
