package com.lordeTia.service.mirror.tasks.metrics;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.StepExecution;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.time.DurationTracker;

/**
 * Mirror task wrapper that adds duration tracking for another {@link MirrorTask}.
 */
public class DurationTrackingMirrorTaskWrapper implements MirrorTask {

  /**
   * These fields hold the context of the latest call: with(...) sets stepExecution and jobData,
   * and execute(MirrorTask) swaps in the task, so one instance serves many tasks in turn.
   */
  private MirrorTask mirrorTask;
  private StepExecution stepExecution;
  private MirrorJobData jobData;
  private final DurationTracker durationTracker;

  public DurationTrackingMirrorTaskWrapper(DurationTracker durationTracker) {
    this.durationTracker = durationTracker;
  }


  /**
   * Executes the wrapped {@link MirrorTask} and tracks its duration.
   */
  @Override
  public void execute(MirrorJobData jobData) {
    // A fresh Duration per call, so times from earlier tasks never leak into this one.
    DurationTracker.Duration duration = new DurationTracker.Duration();
    try {
      durationTracker.trackDuration(() -> mirrorTask.execute(jobData), duration);
    } finally {
      // Only tasks marked with DurationTrackingSupport add to the step's total. Others are timed
      // but not aggregated. Being in finally, the time is added even when the task throws.
      if (mirrorTask instanceof DurationTrackingSupport) {
        stepExecution.getDuration().addMillis(duration.toMillis());
      }
    }
  }

  @Override
  public void cleanup(MirrorJobData jobData, ActivityLogStatus finalStatus) {
    this.mirrorTask.cleanup(jobData, finalStatus);
  }

  @Override
  public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
    return this.mirrorTask.shouldBeExecuted(type, isDiffSync, mirrorDbType, syncStart, mirrorDbId);
  }

  @Override
  public String getPrefix() {
    return mirrorTask.getPrefix();
  }

  @Override
  public String getName() {
    return mirrorTask.getName();
  }

  /**
   * Registers relevant context for a single mirror task.
   *
   * @param stepExecution relevant step execution
   * @param jobData the jobData the {@link MirrorTask} operates on
   */
  public DurationTrackingMirrorTaskWrapper with(StepExecution stepExecution,
      MirrorJobData jobData) {
    this.stepExecution = stepExecution;
    this.jobData = jobData;
    return this;
  }

  /**
   * Executes for a specific {@link MirrorTask}.
   *
   * @param mirrorTask the task to be executed
   */
  public void execute(MirrorTask mirrorTask) {
    // Precondition: with(...) must have been called first, since jobData and stepExecution are
    // read from the fields.
    this.mirrorTask = mirrorTask;
    this.execute(jobData);
  }

}
