/*
 * Turns metadata-loading callbacks into info messages and progress updates on an async event,
 * tagged with the current step count from BulkLoadProgress. Table batches are reported with the
 * range as given. Column loading may run in several rounds of batches between beforeLoadingColumns
 * and afterLoadingColumns. setBeforeBatchingStarts opens a new round, and setBatch shifts numbers
 * and ranges so that they continue across rounds.
 */
package com.lordeTia.ws;

import com.aspectworks.awf.messages.Message;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.metaData.BulkLoadProgress;

public class FindSncObjectBatchCreateCallback extends FindSncObjectCallback {

  private final AsyncProcessType eventType;
  private final AsyncNotificationService asyncNotification;
  private final BulkLoadProgress bulkLoadProgress;
  /**
   * True only between beforeLoadingColumns and afterLoadingColumns; it picks the branch taken by
   * setBatch and setBeforeBatchingStarts.
   */
  private boolean loadingColumns;
  private final SnowEntityDefinitionType entityType;

  /**
   * Count of column rounds started so far, added to each reported batch number.
   */
  private int batchOfBatchesNumber = 0;
  /**
   * Running sum of each earlier round's final to value, added to from and to.
   */
  private int batchOfBatchesFromToOffset = 0;
  /**
   * The to value of the most recent column batch, read when the next round starts.
   */
  private int lastBatchTo = 0;

  public FindSncObjectBatchCreateCallback(BulkLoadProgress bulkLoadProgress, AsyncProcessType eventType,
                                     AsyncNotificationService asyncNotification, SnowEntityDefinitionType entityType) {
    this.bulkLoadProgress = bulkLoadProgress;
    this.eventType = eventType;
    this.asyncNotification = asyncNotification;
    this.entityType = entityType;

    loadingColumns = false;
  }

  @Override
  public void start() {
    // Views, the attachment set and all other entity types each get their own status message key.
    if (SnowEntityDefinitionType.VIEW == entityType) {
      asyncNotification.updateEvent(eventType, bulkLoadProgress.getCurrentStepCount(),
          new Message("application.async.bulk.create.title"),
          new Message("application.async.bulk.create.fetchingMetadata.views"));
    } else if (SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(entityType)) {
      asyncNotification.updateEvent(eventType, bulkLoadProgress.getCurrentStepCount(),
          new Message("application.async.bulk.create.title"),
          new Message("application.async.bulk.create.fetchingMetadata.attachments"));
    } else {
      asyncNotification.updateEvent(eventType, bulkLoadProgress.getCurrentStepCount(),
          new Message("application.async.bulk.create.title"),
          new Message("application.async.bulk.create.fetchingMetadata.tables"));
    }
  }

  @Override
  public void end(boolean servedFromCache) {
    asyncNotification.updateEvent(eventType, bulkLoadProgress.getCurrentStepCount(),
        new Message("application.async.bulk.create.title"),
        new Message("application.async.bulk.create.fetchingMetadata.finished"));
  }

  @Override
  public void beforeLoadingTables(boolean servedFromCache) {
    asyncNotification.addInfoMessage(eventType, "application.async.bulk.create.fetchingMetadata.tables");
    if (servedFromCache) {
      asyncNotification.addInfoMessage(eventType, "application.async.bulk.create.fetchingMetadata.tablesServedFromCache");
    }

    bulkLoadProgress.fetchTablesFromSysDbObject();
  }

  @Override
  public void beforeLoadingColumns() {
    loadingColumns = true;
    bulkLoadProgress.fetchColumnsFromDictionary();
    asyncNotification.addInfoMessage(eventType, "application.async.bulk.create.fetchingMetadata.columns");
  }

  @Override
  public void afterLoadingColumns() {
    loadingColumns = false;
  }

  @Override
  public void setBeforeBatchingStarts() {
    if (loadingColumns) {
      // Trace: round one starts with offset 0, and batches (0,100) and (100,200) show 0–100 and
      // 100–200 and leave lastBatchTo at 200. Round two then starts with offset 200, so a batch
      // (0,50) shows 200–250.
      batchOfBatchesFromToOffset += lastBatchTo;
      batchOfBatchesNumber++;
    }
  }

  @Override
  public void setBatch(int batchNumber, int from, int to) {
    // Table batches are shown unshifted and leave lastBatchTo untouched.
    if (!loadingColumns) {
      asyncNotification.addInfoMessage(eventType,
          "application.async.bulk.create.fetchingMetadata.tablesWithBatch", from, to);
      asyncNotification.updateEvent(eventType, bulkLoadProgress.getCurrentStepCount(),
          new Message("application.async.bulk.create.title"),
          new Message("application.async.bulk.create.fetchingMetadata.tables"));
    } else {
      final int currentBatchNumber = batchOfBatchesNumber + batchNumber;
      final int currentFrom = batchOfBatchesFromToOffset + from;
      final int currentTo = batchOfBatchesFromToOffset + to;
      asyncNotification.addInfoMessage(eventType,
          "application.async.bulk.create.fetchingMetadata.columnsWithBatch", currentFrom, currentTo);

      asyncNotification.updateEvent(eventType, bulkLoadProgress.getCurrentStepCount(),
          new Message("application.async.bulk.create.title"),
          new Message("application.async.bulk.create.fetchingMetadata.columns", currentBatchNumber));
      // Every column batch overwrites this, so the next round's offset uses where this round's
      // final batch ended.
      lastBatchTo = to;
    }
  }
}
