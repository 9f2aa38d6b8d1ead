/*
 * Reports the progress of one import or export run. Each event method turns a step of the run into
 * an asynchronous notification under this instance's process type, and outcome methods also update
 * the shared AsyncProcessSummary. importStarted creates the notification event sized by the total
 * step count, creatingSync moves it to the current step and shows the table name, and
 * importFinished sets it to the total. Step counts come from BulkLoadProgress, which syncProcessed
 * advances.
 */
package com.lordeTia.service.export;

import com.aspectworks.awf.messages.Message;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessSummary;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.metaData.BulkLoadProgress;

public class ImportExportAsyncReporting
{
    private final AsyncProcessType type;

    /**
     * Collects counts, names and ids across all calls; getSummary returns this same instance, not
     * a copy.
     */
    private final AsyncProcessSummary summary = new AsyncProcessSummary();

    /**
     * Reused for every creatingSync update; it carries the same message key as the title set in
     * importStarted.
     */
    private final Message asyncTitleDuringSyncCreation = new Message("application.async.importexport.title");

    private final AsyncNotificationService asyncNotificationService;

    private final BulkLoadProgress bulkLoadProgress;

    public ImportExportAsyncReporting(AsyncProcessType type, AsyncNotificationService asyncNotificationService,
                                      BulkLoadProgress bulkLoadProgress)
    {
        this.type = type;
        this.asyncNotificationService = asyncNotificationService;
        this.bulkLoadProgress = bulkLoadProgress;
    }

    public AsyncProcessType getType()
    {
        return type;
    }

    public AsyncNotificationService getAsyncNotificationService()
    {
        return asyncNotificationService;
    }

    public BulkLoadProgress getBulkLoadProgress()
    {
        return bulkLoadProgress;
    }

    public AsyncProcessSummary getSummary()
    {
        return summary;
    }

    public void creatingSyncs(int syncCount)
    {
        asyncNotificationService.addInfoMessage(type, "application.async.importexport.persisting", syncCount);
    }

    public void creatingSync(String tableName)
    {
        asyncNotificationService.updateEvent(type,
                bulkLoadProgress.getCurrentStepCount(), asyncTitleDuringSyncCreation, new Message(tableName));
    }

    public void syncNotFound(String tableName)
    {
        asyncNotificationService.addWarningMessage(type, "application.async.importexport.notfound", tableName);
        // Recorded by name only; unlike sysIdColumnNotFound, this does not raise the warning
        // count.
        summary.addNotFoundName(tableName);
    }

    public void sysIdColumnNotFound(String tableName)
    {
        asyncNotificationService.addWarningMessage(type, "application.async.importexport.notFoundSysIdColumn", tableName);
        summary.incWarningCount();
    }

    /**
     * The warning shows syncName, while the summary stores tableName, so the duplicate names in
     * the summary are table names.
     */
    public void ignoredExistingSync(String syncName, String tableName)
    {
        asyncNotificationService.addWarningMessage(type, "application.async.importexport.ignored", syncName);
        summary.incDuplicateCount();
        summary.addDuplicateName(tableName);
    }

    public void syncRenamed(String syncName, String tableName, Long syncId)
    {
        asyncNotificationService.addWarningMessage(type, "application.async.importexport.renamed", syncName);
        // A rename also counts as a creation: two syncCreated calls and one syncRenamed raise the
        // created count by 3 and the renamed count by 1.
        summary.incCreatedCount().incRenamedCount().addRenamedName(tableName);
        summary.getIds().add(syncId);
    }

    public void syncUpdated(Long syncId)
    {
        // Updates likewise add to the created count, so that count covers plain creations, renames
        // and updates together, and each adds its id to the summary.
        summary.incCreatedCount().incUpdatedCount();
        summary.getIds().add(syncId);
    }

    public void syncCreated(Long syncId)
    {
        summary.incCreatedCount();
        summary.getIds().add(syncId);
    }

    public void syncProcessed()
    {
        bulkLoadProgress.syncProcessed();
    }

    public void metaDataFetched(int syncCount)
    {
        asyncNotificationService.addInfoMessage(type, "application.async.importexport.metaDataFetched", syncCount);
    }

    public void importStarted()
    {
        asyncNotificationService.createEvent(type, bulkLoadProgress.getTotalStepCount(),
                new Message("application.async.importexport.title"), null);
        asyncNotificationService.addInfoMessage(type, "application.async.importexport.start");
    }

    public void inputParsed()
    {
        asyncNotificationService.addInfoMessage(type, "application.async.importexport.parsed");
    }

    public void importFinished()
    {
        asyncNotificationService.updateEvent(type, bulkLoadProgress.getTotalStepCount(),
                new Message("application.async.importexport.title"), null);
    }
}
