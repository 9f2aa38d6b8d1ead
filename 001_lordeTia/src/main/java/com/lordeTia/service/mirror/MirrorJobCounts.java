/*
 * Keeps a mirror job's inserted, updated and deleted counts on the activity log reached through
 * the job data, not in fields of its own. Each count method first resolves that log; when there is
 * no job data or no log, writes are dropped and reads return 0, and countAvailable tells that case
 * apart from a real zero. The methods that read or change the log counts are synchronized on this
 * instance, so their read-add-write steps do not interleave.
 */
package com.lordeTia.service.mirror;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.mirrordb.MergeConfig;
import com.lordeTia.util.lang.NumberUtils;

public class MirrorJobCounts {

  /**
   * Held only to reach the activity log; it is left out of JSON, so serializing this object writes
   * the counts the getters expose, not the job data.
   */
  @JsonIgnore
  private final MirrorJobData jobData;

  private long updateMetadataDeletedCount = 0;

  /**
   * Starts as all zeros rather than null, so getInitialCounts returns a usable value until a
   * caller replaces it.
   */
  @JsonIgnore
  private Counts initialCounts = Counts.newWithZeros();

  public Counts getInitialCounts() {
    return initialCounts;
  }

  public void setInitialCounts(Counts initialCounts) {
    this.initialCounts = initialCounts;
  }

  public MirrorJobCounts(MirrorJobData jobData) {
    this.jobData = jobData;
  }

  public synchronized void addCounts(Counts counts) {
    // With no log there is nothing to add into, so the counts are discarded.
    if (getLog() == null) {
      return;
    }
    getLog().setInsertedCount(
      NumberUtils.nullSafeLongAdd(
        getLog().getInsertedCount(), counts.getInsertedCount()));
    getLog().setUpdatedCount(
      NumberUtils.nullSafeLongAdd(
        getLog().getUpdatedCount(), counts.getUpdatedCount()));
    getLog().setDeletedCount(
      NumberUtils.nullSafeLongAdd(
        getLog().getDeletedCount(), counts.getDeletedCount()));
  }

  public synchronized void replaceInsertedWithInsertedAndUpdatedAndDeleted(Counts counts,
    MergeConfig mergeConfig) {
    if (getLog() == null) {
      return;
    }
    // Deleted counts are not part of this total; with the log at 10 inserted and counts of 3
    // inserted and 2 updated, total is 5 and inserted becomes max(0, 10 - 5) + 3 = 8.
    long total = counts.getInsertedCount() + counts.getUpdatedCount();
    if (mergeConfig.isInsertAllowed()) {
      // we subtract the total from inserted, but the result must be at least 0
      getLog().setInsertedCount(Math.max(0, NumberUtils.nullSafeLongAdd(
        getLog().getInsertedCount(), -1 * total)));
      getLog().setInsertedCount(
        NumberUtils.nullSafeLongAdd(
          getLog().getInsertedCount(), counts.getInsertedCount()));
    } else {
      // inserts are not allowed, so no record counts as inserted
      getLog().setInsertedCount(0L);
    }
    // Updated is added in both branches, and the log's deleted count is left unchanged.
    getLog().setUpdatedCount(
      NumberUtils.nullSafeLongAdd(
        getLog().getUpdatedCount(), counts.getUpdatedCount()));
  }

  public synchronized long getInsertedCount() {
    ActivityLogEntity activityLog = getLog();
    return activityLog != null ? activityLog.getInsertedCount() : 0;
  }

  public synchronized long getUpdatedCount() {
    ActivityLogEntity activityLog = getLog();
    return activityLog != null ? activityLog.getUpdatedCount() : 0;
  }

  public synchronized long getDeletedCount() {
    ActivityLogEntity activityLog = getLog();
    return activityLog != null ? activityLog.getDeletedCount() : 0;
  }

  /**
   * Overwrites the deleted count; addDeletedCount and addCounts accumulate instead.
   */
  public synchronized  void setDeletedCount(long deletedCount) {
    ActivityLogEntity activityLog = getLog();
    if (activityLog != null) {
      activityLog.setDeletedCount(deletedCount);
    }
  }

  public synchronized void addDeletedCount(long deletedCountToAdd) {
    ActivityLogEntity activityLog = getLog();
    if (activityLog != null) {
      activityLog.setDeletedCount(activityLog.getDeletedCount() + deletedCountToAdd);
    }
  }

  public long getUpdateMetadataDeletedCount() {
    return updateMetadataDeletedCount;
  }

  public void setUpdateMetadataDeletedCount(int updateMetadataDeletedCount) {
    this.updateMetadataDeletedCount = updateMetadataDeletedCount;
  }

  /**
   * Lets callers tell a missing log from a real count of 0, since the getters return 0 in both
   * cases.
   */
  public boolean countAvailable() {
    return getLog() != null;
  }

  private ActivityLogEntity getLog() {
    return jobData != null ? jobData.getActivityLog() : null;
  }
}
