/*
 * Prepares a dry run of a synchronization by building temporary result files, the final result
 * file and the writers that dry-run results go to, and storing them on the job's MirrorJobDryRun.
 * When the dry run is not active, the step is marked IGNORED and nothing else is built. cleanup
 * hands the job to DryRunPublisher to persist and then clean up the results. The task is offered
 * for every sync, since shouldBeExecuted always returns true.
 */
package com.lordeTia.service.mirror.tasks.replication;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.ActivityLogDryRunResultWriter;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.CsvsFileDryRunResultWriter;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DelegatingDryRunResultWriter;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunConfig;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultFile;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultFileImpl;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultFileLocator;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultTmpFiles;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultTmpFilesImpl;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultWriter;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.mirror.tasks.snippets.dryRun.DryRunPublisher;
import com.lordeTia.service.scheduler.SyncStart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DryRunInitializingTask extends BaseMirrorTask implements DurationTrackingSupport {

  @Autowired
  private DryRunConfig dryRunConfig;

  @Autowired
  private DryRunResultFileLocator dryRunResultFileLocator;

  @Autowired
  private DryRunPublisher dryRunPublisher;

  @Override
  public void execute(MirrorJobData jobData) {
    final DryRunResultTmpFiles resultTmpFiles = new DryRunResultTmpFilesImpl(dryRunConfig.getTmpDir());
    // Attached before the active check, so the job carries a tmp-files object even when the step
    // is ignored.
    jobData.getMirrorJobDryRun().setDryRunResultTmpFiles(resultTmpFiles);
    if (!jobData.getMirrorJobDryRun().isActive()) {
      jobData.getPhaseManager().setStepFinalStatus(Status.IGNORED);
      return;
    }

    try {
      log("Initializing temporary dry run files.");
      // A resumed job reuses the tmp files of the interrupted run; a fresh run first deletes the
      // files kept for this entity id and logs how many were removed.
      if (jobData.isResumed()) {
        log("Will resume using the old temporary dry run files.");
      } else {
        // if not resumed, cleanup old tmp files
        log("Cleaning old temporary dry run files.");
        final int deleteCount = resultTmpFiles.delete(jobData.getSync().getEntityId());
        log("Cleaned %,d old temporary dry run files.", deleteCount);
      }

      // init tmp files
      resultTmpFiles.init(jobData.getSync().getEntityId());
      log("Initializing temporary dry run files.");
    } catch (IOException e) {
      // I/O failures from both delete and init surface as LordeTiaException, failing the task
      // before any writer is set.
      throw new LordeTiaException("Failed to initialize dry run.", e);
    }

    final DryRunResultFile resultFile =
        new DryRunResultFileImpl(dryRunResultFileLocator.getFile(jobData.getActivityLog()));

    // A capacity of two matches the most writers this method can add.
    final List<DryRunResultWriter> writers = new ArrayList<>(2);

    // always write to tmp files
    writers.add(new CsvsFileDryRunResultWriter(resultTmpFiles, resultFile));

    // The activity log writer is optional; with the flag off, results go only to the CSV writer.
    if (dryRunConfig.getLogToActivityLog()) {
      writers.add(new ActivityLogDryRunResultWriter(taskLogger));
    }

    // The job sees a single writer, with the list wrapped in a DelegatingDryRunResultWriter.
    jobData.getMirrorJobDryRun().setWriter(new DelegatingDryRunResultWriter(writers));
    jobData.getMirrorJobDryRun().setDryRunResultTmpFiles(resultTmpFiles);
    jobData.getMirrorJobDryRun().setResultFile(resultFile);
  }

  @Override
  public void cleanup(MirrorJobData jobData, ActivityLogStatus status) {
    // Persisting runs before the publisher's cleanup, and both run for any final status, since
    // status is never read.
    dryRunPublisher.persistResults(jobData);
    dryRunPublisher.cleanup(jobData);
  }

  @Override
  public boolean shouldBeExecuted(SnowEntityDefinitionType snowEntityDefinitionType, MirrorTask.IsDiffSync isDiffSync,
      DatabaseType databaseType, SyncStart syncStart, Long mirrorDbId) {
    return true;
  }

  @Override
  public String getName() {
    return "Dry run:";
  }
}
