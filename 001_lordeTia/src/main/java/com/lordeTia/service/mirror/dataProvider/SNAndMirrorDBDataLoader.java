package com.lordeTia.service.mirror.dataProvider;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.rotation.ShardTableName;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysId;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.KeysRequest;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.streamingComparator.DataLoader;
import com.lordeTia.streamingComparator.options.EmptyBatchMeansNoMoreRecords;
import com.lordeTia.util.collections.CollectionUtils;

import java.util.List;

import org.springframework.util.Assert;

/**
 * Supplies batches of keys from ServiceNow and of rows from the mirror database, each side paging
 * with its own cursor. An empty ServiceNow batch can be checked a second time before the end of
 * data is taken as proven.
 */
public class SNAndMirrorDBDataLoader implements DataLoader {

  private final Range<String> range;
  private final int batchSize;
  private final KeysProvider keysProvider;

  /**
   * Cursor of the next ServiceNow batch. Null means there is none (see hasNextSnBatch).
   */
  private LastSysIds lastSysIdFromServiceNow;

  /**
   * To be able to load next batch in requestMirroredBatch.
   */
  private String lastSysIdFromDb;

  /**
   * Number of the next batch read from the mirror database.
   */
  private int dbBatchNumber = 1;

  /**
   * Cleared once the database returns fewer rows than were asked for.
   */
  private boolean dbHasNextBatch = true;

  /**
   * true - updates are checked as well (sys_id and date column); false - only sys_ids are compared
   */
  private final boolean checkUpdates;

  private final ReplicationSourceAndTarget sourceAndTarget;
  private final Migration migration;
  private final String migrationTarget;
  private final SysColumns sncMainTableColumns;
  private final String shardColumnName;
  private final String currentShardName;

  private final EmptyBatchMeansNoMoreRecords emptyBatchMeansNoMoreRecords;
  private final EmptyToMirrorBatchVerifier emptyToMirrorBatchVerifier;
  private final TaskLogger taskLogger;

  private boolean noMoreToMirrorDataProven = false;

  /**
   * Cursor and context of an empty ServiceNow batch that still has to be verified. At most one is
   * kept at a time. See verifyEndOfDataIfRequested().
   */
  private record PendingEndOfDataVerification(LastSysIds cursor, ReplicationContext ctx) {
  }

  /**
   * Set by scheduleEndOfDataVerificationIfNeeded and cleared when the verification runs.
   */
  private PendingEndOfDataVerification pendingEndOfDataVerification;

  /**
   * Set when the proof of no more ServiceNow data is requested. The verification itself runs when
   * the next ServiceNow batch is requested.
   */
  private boolean endOfDataProofRequested = false;

  public SNAndMirrorDBDataLoader(
      int batchSize,
      boolean checkUpdates,
      KeysProvider keysProvider,
      MirrorJobData jobData,
      Range<String> range,
      ReplicationSourceAndTarget sourceAndTarget,
      LastSysIds initialLastSysIds,
      EmptyBatchMeansNoMoreRecords emptyBatchMeansNoMoreRecords,
      EmptyToMirrorBatchVerifier emptyToMirrorBatchVerifier,
      TaskLogger taskLogger) {

    this.emptyBatchMeansNoMoreRecords = emptyBatchMeansNoMoreRecords;
    this.emptyToMirrorBatchVerifier = emptyToMirrorBatchVerifier;
    this.taskLogger = taskLogger;
    this.batchSize = batchSize;
    this.checkUpdates = checkUpdates;
    this.keysProvider = keysProvider;

    // A full load view is rejected with IllegalArgumentException.
    Assert.isTrue(!jobData.getSync().isFullLoadView(), "Full load view not expected.");

    // Without an initial cursor both sides start from the beginning. Otherwise the database
    // resumes after the first stored value and ServiceNow after all of them.
    if ((initialLastSysIds == null) || (initialLastSysIds.isEmpty())) {
      lastSysIdFromDb = "";
      lastSysIdFromServiceNow = LastSysIds.create(1);
    } else {
      lastSysIdFromDb = initialLastSysIds.getFirst();
      lastSysIdFromServiceNow = initialLastSysIds;
    }

    this.range = range;
    this.sourceAndTarget = sourceAndTarget;

    migration = sourceAndTarget.getMigration();
    migrationTarget = migration.getTargetName();

    sncMainTableColumns = jobData.getSncTable().getMainTable().getSysColumns();

    // rotation into a single table: the mirror batches need the shard column and the current shard name
    if (jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE) {
      this.shardColumnName = jobData.getOptions().getAuditColumnsConfig().getShardColumnName();
      this.currentShardName = ShardTableName.getShardNumber(sourceAndTarget.getSynchronizationTable().getName());
    } else {
      this.shardColumnName = null;
      this.currentShardName = null;
    }

    // Fails at construction, before any batch is requested.
    if (!migration.targetExists()) {
      throw new LordeTiaException("Target table '" + migration.getTargetName() + "' does not exist!");
    }
  }

  @Override
  public Keys requestToMirrorBatch(int numberOfLeftoversFromPreviousBatch, ReplicationContext ctx) {
    // A requested verification runs first and its keys replace the normal request. When it returns
    // null, the normal request follows.
    Keys keysFromSecondAttempt = verifyEndOfDataIfRequested();
    if (keysFromSecondAttempt != null) {
      return keysFromSecondAttempt;
    }

    // Leftovers only decide whether ServiceNow is asked. With batchSize 1000 and 1000 leftovers,
    // nothing is requested and empty keys are returned, while requestKeys itself always asks for
    // batchSize.
    int currentBatchSize = batchSize - numberOfLeftoversFromPreviousBatch;

    boolean askedServiceNow = (lastSysIdFromServiceNow != null) && (currentBatchSize > 0);
    Keys keys = askedServiceNow ? requestKeys(lastSysIdFromServiceNow, ctx) : Keys.empty();

    // Runs before loadToMirrorBatch moves the cursor, so a pending verification keeps the cursor
    // that the empty batch was requested with.
    scheduleEndOfDataVerificationIfNeeded(keys, askedServiceNow, numberOfLeftoversFromPreviousBatch, ctx);

    return keys;
  }

  private Keys requestKeys(LastSysIds cursor, ReplicationContext ctx) {
    return keysProvider.getKeys(
        new KeysRequest(
            ctx.getJobData().getSync().getMirrorDbId(),
            ctx.getKeysTable(),
            ctx.getEncodedQuery(),
            null,
            cursor,
            batchSize,
            ctx.getDataProviderService(),
            range,
            null,
            new KeysRequest.IncludeAnotherColumnsImpl(checkUpdates, false, ctx.getKeysTable().getColumns())));
  }

  /**
   * When ServiceNow was asked and returned an empty, unfiltered batch with no leftovers from the
   * previous batch, either the end of data is taken as proven (when an empty batch means no more
   * records) or a verification of the current cursor is scheduled. Nothing is done when the end of
   * data is already proven or a verification is already pending.
   */
  private void scheduleEndOfDataVerificationIfNeeded(
      Keys keys,
      boolean askedServiceNow,
      int numberOfLeftoversFromPreviousBatch,
      ReplicationContext ctx) {
    if (noMoreToMirrorDataProven || pendingEndOfDataVerification != null) {
      return;
    }

    // A filtered batch is not taken as the end of data, even when no keys remain in it.
    if (askedServiceNow && keys.getCount() <= 0 && !keys.isFiltered() && numberOfLeftoversFromPreviousBatch <= 0) {
      if (emptyBatchMeansNoMoreRecords.asBoolean()) {
        noMoreToMirrorDataProven = true;
        return;
      }
      pendingEndOfDataVerification = new PendingEndOfDataVerification(lastSysIdFromServiceNow, ctx);
    }
  }

  @Override
  public ImmutableList<SysIdAndDateColumn> loadToMirrorBatch(Keys keys, List<SysIdAndDateColumn> leftoversFromLastBatch) {
    Assert.notNull(keys, "Keys from ServiceNow must not be null.");

    ImmutableList<SysIdAndDateColumn> data =
        CollectionUtils.createImmutableList(
            keys,
            key -> new SysIdAndDateColumn(key.sysId(), key.updatedOn()),
            keys::getCount);

    /*
     * Filtered keys: the next batch continues after the last unfiltered key.
     */
    if (keys.isFiltered()) {
      // The cursor continues after the last unfiltered key, so keys removed by the filter are not
      // requested again.
      lastSysIdFromServiceNow = new LastSysIds(new SysId(keys.getLastSysIdUnfiltered()).extractKeysAt(sourceAndTarget.getKeysTable().getSysIdIndex()));
    }

    /*
     * Empty batch and no leftovers: there is no next ServiceNow batch.
     */
    else if (keys.getCount() == 0 && leftoversFromLastBatch.isEmpty()) {
      lastSysIdFromServiceNow = null;
    }
    else if (keys.getCount() == 0 && !leftoversFromLastBatch.isEmpty()) {
      // The cursor continues after the last leftover.
      lastSysIdFromServiceNow = new LastSysIds(new SysId(leftoversFromLastBatch.getLast().sysId()).extractKeysAt(sourceAndTarget.getKeysTable().getSysIdIndex()));
    }
    else {
      // The cursor is built from the values of the last key at the keys table's sys_id index.
      lastSysIdFromServiceNow = new LastSysIds(new SysId(keys.getLast()).extractKeysAt(sourceAndTarget.getKeysTable().getSysIdIndex()));
    }

    return data;
  }

  @Override
  public List<SysIdAndDateColumn> requestMirroredBatch(int numberOfLeftoversFromPreviousBatch) {

    if (!dbHasNextBatch) {
      return List.of();
    }

    int currentBatchSize = batchSize - numberOfLeftoversFromPreviousBatch;
    // When the leftovers reach the batch size, no rows are read this round, and the cursor and
    // batch number stay unchanged.
    if (currentBatchSize <= 0) {
      return List.of();
    }

    DatabaseBatch databaseBatch = new DatabaseBatch(dbBatchNumber, currentBatchSize, lastSysIdFromDb, range);

    List<SysIdAndDateColumn> dataFromDB;
    if (checkUpdates) {
      dataFromDB =
          migration.getTableSysIdAndDateColumnBatch(
              migrationTarget, sncMainTableColumns, databaseBatch, shardColumnName, currentShardName);
    } else {
      List<String> sysIds =
          migration.getTableSysIdBatch(
              migrationTarget, sncMainTableColumns, databaseBatch, shardColumnName, currentShardName);
      dataFromDB = SysIdAndDateColumn.createListOfSysIds(sysIds);
    }

    // A short batch ends the database side. When the remaining rows fill exactly one full batch,
    // one more query returns empty and ends it then.
    if (dataFromDB.size() < currentBatchSize) {
      dbHasNextBatch = false;
    } else {
      lastSysIdFromDb = dataFromDB.getLast().sysId();
      dbBatchNumber++;
    }

    return dataFromDB;
  }

  @Override
  public int getBatchSize() {
    return batchSize;
  }

  @Override
  public boolean isCheckUpdates() {
    return checkUpdates;
  }

  @Override
  public boolean hasNextSnBatch() {
    return lastSysIdFromServiceNow != null;
  }

  @Override
  public boolean isNoMoreToMirrorDataProven() {
    return noMoreToMirrorDataProven;
  }

  @Override
  public boolean requestNoMoreToMirrorDataProof() {
    // False tells the caller there is nothing to prove. The check itself waits for the next
    // requestToMirrorBatch.
    if (pendingEndOfDataVerification == null) {
      return false;
    }
    endOfDataProofRequested = true;
    return true;
  }

  /**
   * Runs the requested verification of an empty ServiceNow batch. Returns the keys ServiceNow
   * returns on the second attempt; returns null when the end of data is confirmed, when no proof
   * was requested, or when the batch is empty again (a warning is logged then).
   */
  private Keys verifyEndOfDataIfRequested() {
    if (!endOfDataProofRequested) {
      return null;
    }
    PendingEndOfDataVerification verification = pendingEndOfDataVerification;
    // State is cleared before the assertion and the ServiceNow call, so a failure there does not
    // leave the same verification to run again.
    endOfDataProofRequested = false;
    pendingEndOfDataVerification = null;
    Assert.notNull(verification, "There is nothing to verify. The proof was requested without anything to prove.");

    if (emptyToMirrorBatchVerifier.isEndOfDataConfirmed(verification.cursor(), range, verification.ctx())) {
      noMoreToMirrorDataProven = true;
      return null;
    }

    // Second attempt with the cursor and context of the empty batch.
    Keys keys = requestKeys(verification.cursor(), verification.ctx());

    // The end of data stays unproven and the job gets a warning. The caller then makes a normal
    // request.
    if (keys.getCount() == 0 && !keys.isFiltered()) {
      taskLogger.logWarning(
          "ServiceNow returned an empty batch of keys twice for the SysIds above '%s', although it reports records there. Nothing above that point is deleted from the mirror.",
          verification.cursor(), getClass());
      verification.ctx().getJobData().status().setHasWarning(true);
      return null;
    }

    taskLogger.log(
        "ServiceNow returned %,d key(s) for the SysIds above '%s' on the second attempt. The empty batch of keys was wrong, nothing is deleted because of it and the comparison carries on with these keys.",
        keys.getCount(), verification.cursor(), getClass());

    return keys;
  }

  @Override
  public boolean hasNextDbBatch() {
    return dbHasNextBatch;
  }
}
