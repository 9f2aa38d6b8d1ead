/*
 * Resumes data lake loading for a synchronization whose mirror database replicates through
 * intermediary files. execute looks up the mirror database by the sync's priority id and hands the
 * whole job to that database's data lake resume component. Implementing DurationTrackingSupport
 * lets DurationTrackingMirrorTaskWrapper add this task's runtime to the step execution.
 */
package com.lordeTia.service.mirror.tasks.replication;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataLakeDatabaseResumeTask extends BaseMirrorTask implements DurationTrackingSupport {

  @Autowired
  private MirrorDatabases mirrorDatabases;

  @Override
  public void execute(MirrorJobData jobData) {
    mirrorDatabases
        .findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
        .getResumeDataLakeDatabase()
        .resume(jobData);
  }

  @Override
  public boolean shouldBeExecuted(SnowEntityDefinitionType snowEntityDefinitionType, MirrorTask.IsDiffSync isDiffSync,
      DatabaseType databaseType, SyncStart syncStart, Long mirrorDbId) {
    // Reads the mirrorDbId argument, not job data, so the decision depends only on that database's
    // replication config.
    return mirrorDatabases
        .findByMirrorDbId(mirrorDbId)
        .getReplicationConfig()
        .useIntermediaryFiles();
  }

  @Override
  public String getPrefix() {
    return "Data Lake DB Resume:";
  }
}
