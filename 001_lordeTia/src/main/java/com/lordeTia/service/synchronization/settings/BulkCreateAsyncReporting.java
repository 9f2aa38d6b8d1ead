/*
 * Reports the progress and results of one bulk synchronization-creation run. Each event method
 * forwards a message to the async notification service under one fixed process type, updates an
 * in-memory summary, or does both. Callers call start first and finish last. start and finish
 * report the total step count. createSyncStart reports the current step count from the shared
 * progress object, which syncProcessed advances. The summary accumulates over all calls on one
 * instance.
 */
package com.lordeTia.service.synchronization.settings;

import com.aspectworks.awf.messages.Message;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessSummary;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.metaData.BulkLoadProgress;

public class BulkCreateAsyncReporting {

    private static final AsyncProcessType TYPE = AsyncProcessType.BULK_CREATE_SYNCHRONIZATION;

    private final AsyncNotificationService asyncNotificationService;
    private final BulkLoadProgress bulkLoadProgress;

    /**
     * Title key reused by start, finish, createSyncStart and beforePersisting, so every event
     * update carries the same title.
     */
    private final Message genericTitle = new Message("application.async.bulk.create.title");

    /**
     * Nothing in the class resets it, so one instance covers one bulk run.
     */
    private final AsyncProcessSummary summary = new AsyncProcessSummary();

    public BulkCreateAsyncReporting(AsyncNotificationService asyncNotificationService, BulkLoadProgress bulkLoadProgress) {
        this.asyncNotificationService = asyncNotificationService;
        this.bulkLoadProgress = bulkLoadProgress;
    }

    public AsyncProcessSummary getSummary() {
        return summary;
    }

    public BulkLoadProgress getBulkLoadProgress() {
        return bulkLoadProgress;
    }

    public AsyncProcessType getType() {
        return TYPE;
    }

    public AsyncNotificationService getAsyncNotificationService() {
        return asyncNotificationService;
    }

    public void start() {
        asyncNotificationService.createEvent(TYPE, bulkLoadProgress.getTotalStepCount(), genericTitle, null);
    }

    /**
     * Sends the total step count again instead of the current one, so the final reported value
     * equals the total.
     */
    public void finish() {
        asyncNotificationService.updateEvent(TYPE, bulkLoadProgress.getTotalStepCount(), genericTitle, null);
    }

    public void fetchMetaDataStart() {
        asyncNotificationService.addInfoMessage(TYPE, "application.async.bulk.create.fetchMetadata");
    }

    /**
     * The table name, wrapped as a Message, becomes the event detail next to the current step
     * count read from bulkLoadProgress.
     */
    public void createSyncStart(String tableName) {
        asyncNotificationService.updateEvent(TYPE, bulkLoadProgress.getCurrentStepCount(), genericTitle, new Message(tableName));
    }

    /**
     * Only advances the shared counter; nothing is sent until createSyncStart or finish next reads
     * it.
     */
    public void syncProcessed() {
        bulkLoadProgress.syncProcessed();
    }

    /**
     * Counted as an error, separately from the warning count used by the duplicate, access and
     * query cases.
     */
    public void failedToCreateSync(String tableName) {
        asyncNotificationService.addErrorMessage(TYPE, "application.async.bulk.create.error", tableName);
        this.summary.incErrorCount();
    }

    public void beforePersisting() {
        // Sends the title key itself as an info message.
        asyncNotificationService.addInfoMessage(TYPE, genericTitle.getKey());
    }

    /**
     * The created count and the id list grow together, one id per call.
     */
    public void syncCreated(Long syncId) {
        this.summary.incCreatedCount();
        this.summary.getIds().add(syncId);
    }

    /**
     * Each warning case raises the warning count plus its own name list, and for duplicates its
     * own counter, then emits a warning with the table name as argument.
     */
    public void duplicateSyncSkipped(String tableName) {
        this.summary.addDuplicateName(tableName);
        this.summary.incDuplicateCount();
        this.summary.incWarningCount();
        asyncNotificationService.addWarningMessage(TYPE, "application.async.bulk.create.duplicate.skipped", tableName);
    }

    public void duplicateSyncRenamed(String tableName) {
        this.summary.addRenamedName(tableName);
        this.summary.incRenamedCount();
        this.summary.incWarningCount();
        asyncNotificationService.addWarningMessage(TYPE, "application.async.bulk.create.duplicate.renamed", tableName);
    }

    /**
     * No dedicated counter here, unlike the duplicate cases; only the name list and warning count
     * change.
     */
    public void tableWithoutWebServiceAccess(String tableName) {
        this.summary.incWarningCount();
        this.summary.addObjectNameWithoutWsAccess(tableName);
        asyncNotificationService.addWarningMessage(TYPE, "application.async.bulk.create.noWsAccess", tableName);
    }

    public void tableWithInvalidQuery(String tableName) {
        this.summary.incWarningCount();
        this.summary.addObjectNameWithInvalidQuery(tableName);
        asyncNotificationService.addWarningMessage(TYPE, "application.async.bulk.create.invalidQuery", tableName);
    }
}
