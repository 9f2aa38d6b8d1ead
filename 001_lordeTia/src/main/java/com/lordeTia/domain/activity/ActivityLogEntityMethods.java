/*
 * Read-only view of an activity log's timing, status and record counters, implemented by
 * ActivityLogViewEntity so callers can read progress through one type.
 */
package com.lordeTia.domain.activity;

import java.util.Date;

public interface ActivityLogEntityMethods {

    Boolean getRecordsCounted();

    Date getStartDate();

    Date getEndDate();

    ActivityLogStatus getStatus();

    Long getTotalKeysForDiff();

    Long getKeysForDiffDownloaded();

    Long getInsertedCount();

    Long getUpdatedCount();

    Long getDeletedCount();

    Long getTotalToInsert();

    Long getTotalToUpdate();

    Long getTotalToDelete();
}
