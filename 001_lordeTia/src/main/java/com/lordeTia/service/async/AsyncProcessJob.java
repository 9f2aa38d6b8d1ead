/*
 * Runs one queued background process per Quartz execution. execute reads the AsyncProcessType from
 * the merged job data, installs the stored authentication through runWithSecurityContext, and
 * dispatches to a branch for bulk creation, import, configuration or performance validation, H2
 * migration, or metadata refresh. Each branch reads its inputs from the job data map and its
 * Spring beans from the application context kept in the scheduler context. The branches written in
 * this class report to AsyncNotificationService and mark their event DONE in a finally block, so
 * the notification ends even when the work fails. Import and metadata failures are rethrown, while
 * validation and bulk-create failures are only reported.
 */
package com.lordeTia.service.async;

import com.lordeTia.dataviewer.DataViewerMetadataService;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.export.ImportException;
import com.lordeTia.service.export.ImportExportService;
import com.lordeTia.service.export.ImportSettings;
import com.lordeTia.service.sncPlugin.SncPluginExecutor;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsServiceStrategy;
import com.lordeTia.service.synchronization.validation.configuration.ConfigurationInfo;
import com.lordeTia.service.synchronization.validation.configuration.ConfigurationTester;
import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.service.synchronization.validation.performance.PerformanceSettingsTester;
import com.lordeTia.web.synchronization.form.BulkCreateForm;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * AsyncProcessJob is a Job executed by Quartz scheduler.
 */
public class AsyncProcessJob implements Job {

    private static final Logger logger = LoggerFactory.getLogger(AsyncProcessJob.class);

    /**
     * Quartz calls this once per trigger firing. The type is read before the security wrapper, so
     * a null type makes the switch throw NullPointerException just after the start message is
     * logged. Exceptions from any branch, including the default case's LordeTiaException, leave
     * through runWithSecurityContext, whose finally still clears the authentication.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        var type = (AsyncProcessType) AsyncProcessHelper.getJobDataMap(context.getMergedJobDataMap(), AsyncProcessType.class);
        runWithSecurityContext(context, () -> {
            logger.info("Starting a process {}.", type);
            switch (type) {
                case BULK_CREATE_SYNCHRONIZATION:
                    createSynchronizationSettings(context, type);
                    break;
                case IMPORT_SYNCHRONIZATION:
                    importSynchronizations(context, type);
                    break;
                case VALIDATE_SYNCHRONIZATION:
                    validateSynchronization(context, type);
                    break;
                case VALIDATE_PERFORMANCE_SETTINGS:
                    validatePerformanceSettings(context, type);
                    break;
                case H2_MIGRATION:
                    // A fresh helper has no override properties, so its property-source step is
                    // skipped on this path.
                    new AsyncProcessJobH2Migration().runH2Migration(context);
                    break;
                case DATA_VIEWER_METADATA:
                    updateDataViewerMetadata(context, type);
                    break;
                default:
                    throw new LordeTiaException("Not exist type: " + type);
            }
            logger.info("A process {} finished.", type);
        });
    }

    /**
     * The authentication stored under "auth" when the job was queued is set before the work runs,
     * so secured beans called by the branches see that user. clearContext in finally removes it
     * whether the runnable returns or throws, so it does not stay on the thread for later work.
     */
    public void runWithSecurityContext(JobExecutionContext context, Runnable runnable) {
        SecurityContextHolder.getContext()
                .setAuthentication((Authentication) AsyncProcessHelper.getJobDataMap(context.getMergedJobDataMap(), "auth"));
        try {
            runnable.run();
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * Any exception from ConfigurationTester is logged and becomes one error message carrying its
     * localized text. The finally block sets DONE on both outcomes, and nothing is rethrown, so
     * the job completes normally.
     */
    private void validateSynchronization(JobExecutionContext context, AsyncProcessType eventType) {
        var asyncNotificationService = getApplicationContext(context).getBean(AsyncNotificationService.class);

        var info = (ConfigurationInfo) AsyncProcessHelper.getJobDataMap(context.getMergedJobDataMap(), "info");
        try {
            getConfigurationTester(context).test(info);
        } catch (Exception e) {
            logger.error("Exception: ", e);
            asyncNotificationService.addErrorMessage(eventType, "application.syncValidation.unknownError", e.getLocalizedMessage());
            return;
        } finally {
            asyncNotificationService.updateEvent(eventType, AsyncNotificationStatusDto.DONE);
        }

    }

    /**
     * Follows the same pattern as validateSynchronization, using PerformanceSettingsTester and its
     * own error key.
     */
    private void validatePerformanceSettings(JobExecutionContext context, AsyncProcessType eventType) {
        var asyncNotificationService = getApplicationContext(context).getBean(AsyncNotificationService.class);

        var info = (PerformanceInfo) AsyncProcessHelper.getJobDataMap(context.getMergedJobDataMap(), "info");
        try {
            getPerformanceSettingsTester(context).test(info);
        } catch (Exception e) {
            logger.error("Exception: ", e);
            asyncNotificationService.addErrorMessage(eventType, "application.performanceValidation.unknownError", e.getLocalizedMessage());
            return;
        } finally {
            asyncNotificationService.updateEvent(eventType, AsyncNotificationStatusDto.DONE);
        }
    }

    /**
     * Creates settings with the service chosen for the form's entity type, then runs the
     * SYNCHRONIZATION_DEFINITION plugins with the created ids. Forms and beans are resolved before
     * the try, so a failure there skips both the summary and the DONE update.
     */
    private void createSynchronizationSettings(JobExecutionContext context, AsyncProcessType eventType) {
        var applicationContext = getApplicationContext(context);
        var syncSettingsServiceStrategy = applicationContext.getBean(SynchronizationSettingsServiceStrategy.class);
        var bulkCreateForm = (BulkCreateForm) AsyncProcessHelper.getJobDataMap(context.getMergedJobDataMap(), BulkCreateForm.class);
        var bulkSettingsForm = (BulkSynchronizationSettingsForm) AsyncProcessHelper.getJobDataMap(context.getMergedJobDataMap(), BulkSynchronizationSettingsForm.class);
        var schedulersForm = (SchedulersForm) AsyncProcessHelper.getJobDataMap(context.getMergedJobDataMap(), SchedulersForm.class);
        SynchronizationSettingsService syncSettingsService = syncSettingsServiceStrategy.getService(bulkCreateForm.getEntityType());
        var asyncNotifyService = applicationContext.getBean(AsyncNotificationService.class);
        var sncPluginExecutor = applicationContext.getBean(SncPluginExecutor.class);

        // The summary starts empty so the finally block has something to display if bulkCreate
        // throws, and in that case incErrorCount acts on this empty object. If bulkCreate succeeds
        // and only the plugin call throws, the error is counted on the returned summary.
        var summary = new AsyncProcessSummary();
        try {
            summary = syncSettingsService.bulkCreate(bulkCreateForm, bulkSettingsForm, schedulersForm);
            sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, summary.getIds());
        } catch (Exception e) {
            logger.error("Exception: ", e);
            summary.incErrorCount();
            asyncNotifyService.addErrorMessage(eventType, "application.async.bulk.commit.error", e.getLocalizedMessage());
        } finally {
            displaySummary(eventType, summary, asyncNotifyService);
            asyncNotifyService.updateEvent(eventType, AsyncNotificationStatusDto.DONE);
        }

        // This check runs after the event is already DONE. The ids passed are whatever summary
        // holds: those returned by bulkCreate, or those of the initial empty summary.
        if (schedulersForm.isRunImmediately()) {
            var synchronizationActionService = applicationContext.getBean(SynchronizationActionService.class);
            logger.info("Launching initial synchronization of a bulk synchronization");
            synchronizationActionService.runSynchronizations(summary.getIds());
        }
    }

    /**
     * Writes the end notice, then the summary lines in a fixed order: duplicates, renamed,
     * objectsWithoutWsAccess, objectsWithInvalidQuery, created, warnings and errors. A name list
     * appears only when its count is above zero or its collection is non-empty, and the names are
     * joined with ", ", so ["A", "B"] shows as "A, B". The two object collections must not be
     * null, because isEmpty is called on them.
     */
    private void displaySummary(AsyncProcessType eventType, AsyncProcessSummary summary, AsyncNotificationService asyncNotifyService) {
        asyncNotifyService.addInfoMessage(eventType, "application.async.bulk.create.end");
        asyncNotifyService.addSummaryMessage(eventType, "application.async.bulk.summary");
        asyncNotifyService.addSummaryMessage(eventType, "application.async.bulk.summary.duplicate", summary.getDuplicateCount());
        if (summary.getDuplicateCount() > 0) {
            asyncNotifyService.addSummaryMessage(eventType, "application.async.bulk.summary.duplicate.list", StringUtils.join(summary.getDuplicateNames(), ", "));
        }
        asyncNotifyService.addSummaryMessage(eventType, "application.async.bulk.summary.renamed", summary.getRenamedCount());
        if (summary.getRenamedCount() > 0) {
            asyncNotifyService.addSummaryMessage(eventType, "application.async.bulk.summary.renamed.list", StringUtils.join(summary.getRenamedNames(), ", "));
        }
        if (!summary.getObjectsWithoutWsAccess().isEmpty())
            asyncNotifyService.addSummaryMessage(eventType, "application.async.bulk.summary.objectsWithoutWsAccess", StringUtils.join(summary.getObjectsWithoutWsAccess(), ", "));
        if (!summary.getObjectsWithInvalidQuery().isEmpty())
            asyncNotifyService.addSummaryMessage(eventType, "application.async.bulk.summary.objectsWithInvalidQuery", StringUtils.join(summary.getObjectsWithInvalidQuery(), ", "));
        asyncNotifyService.addSummaryMessage(eventType, "application.async.bulk.summary.created", summary.getCreatedCount());
        asyncNotifyService.addSummaryMessage(eventType, "application.async.bulk.summary.warnings", summary.getWarningCount());
        asyncNotifyService.addSummaryMessage(eventType, "application.async.bulk.summary.errors", summary.getErrorCount());
    }

    /**
     * Imports from the stored input string under ImportSettings, then runs the
     * SYNCHRONIZATION_DEFINITION plugins with the imported ids. On failure it adds an error
     * message and rethrows as ImportException. The finally block still shows the summary and sets
     * DONE before the exception leaves execute. Unless only the plugin call failed, that summary
     * is the empty one created before the try.
     */
    private void importSynchronizations(JobExecutionContext context, AsyncProcessType eventType) {
        var applicationContext = getApplicationContext(context);
        var input = (String) AsyncProcessHelper.getJobDataMap(context.getMergedJobDataMap(), String.class);
        var settings = (ImportSettings) AsyncProcessHelper.getJobDataMap(context.getMergedJobDataMap(), ImportSettings.class);
        var sncPluginExecutor = applicationContext.getBean(SncPluginExecutor.class);

        var summary = new AsyncProcessSummary();
        try {
            summary = getImportExportService(context).importSynchronizations(input, settings);
            sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, summary.getIds());
        } catch (Exception e) {
            logger.info("Import failed: {}", e.getMessage());
            getAsyncNotificationService(context).addErrorMessage(eventType, "application.async.importexport.failed", e.getMessage());
            throw new ImportException("Could not import synchronizations.", e);
        } finally {
            displayImportExportSummary(eventType, summary, getAsyncNotificationService(context));
            getAsyncNotificationService(context).updateEvent(eventType, AsyncNotificationStatusDto.DONE);
        }
    }

    /**
     * Unlike displaySummary, this writes every count line every time. The not-found figure is the
     * size of getNotFoundNames, so three missing names show as 3, and that list must not be null.
     */
    private void displayImportExportSummary(AsyncProcessType type, AsyncProcessSummary summary, AsyncNotificationService asyncNotificationService) {
        asyncNotificationService.addSummaryMessage(type, "application.async.importexport.summary");
        asyncNotificationService.addSummaryMessage(type, "application.async.importexport.summary.renamed", summary.getRenamedCount());
        asyncNotificationService.addSummaryMessage(type, "application.async.importexport.summary.duplicate", summary.getDuplicateCount());
        asyncNotificationService.addSummaryMessage(type, "application.async.importexport.summary.notfound", summary.getNotFoundNames().size());
        asyncNotificationService.addSummaryMessage(type, "application.async.importexport.summary.imported", summary.getCreatedCount());
    }

    /**
     * Uses the import pattern: on failure it adds an error message, the finally block shows the
     * summary and marks DONE, and the exception is rethrown as ImportException.
     */
    private void updateDataViewerMetadata(JobExecutionContext context, AsyncProcessType eventType) {
        var summary = new AsyncProcessSummary();
        try {
            summary = getDataViewerMetadataService(context).updateMetadata();
        } catch (Exception e) {
            logger.info("Data Viewer Metadata Update failed: {}", e.getMessage());
            getAsyncNotificationService(context).addErrorMessage(eventType, "application.async.dataViewerMetadata.failed", e.getMessage());
            throw new ImportException("Could not update Data Viewer metadata.", e);
        } finally {
            displayDataViewerMetadataSummary(eventType, summary, getAsyncNotificationService(context));
            getAsyncNotificationService(context).updateEvent(eventType, AsyncNotificationStatusDto.DONE);
        }
    }

    /**
     * The explanation line follows the two count lines only when warnings exist, so with 0
     * warnings just the counts appear.
     */
    private void displayDataViewerMetadataSummary(AsyncProcessType type, AsyncProcessSummary summary, AsyncNotificationService asyncNotificationService) {
        asyncNotificationService.addSummaryMessage(type, "application.async.dataViewerMetadata.summary.updated", summary.getUpdatedCount());
        asyncNotificationService.addSummaryMessage(type, "application.async.dataViewerMetadata.summary.warning", summary.getWarningCount());

        if (summary.getWarningCount() > 0) {
            asyncNotificationService.addSummaryMessage(type, "application.async.dataViewerMetadata.explanation");
        }
    }

    /**
     * Each of these lookups goes through getApplicationContext on every call, so no bean is kept
     * on the job instance.
     */
    private ImportExportService getImportExportService(JobExecutionContext context) {
        return getApplicationContext(context).getBean(ImportExportService.class);
    }

    private AsyncNotificationService getAsyncNotificationService(JobExecutionContext context) {
        return getApplicationContext(context).getBean(AsyncNotificationService.class);
    }

    private ConfigurationTester getConfigurationTester(JobExecutionContext context) {
        return getApplicationContext(context).getBean(ConfigurationTester.class);
    }

    private PerformanceSettingsTester getPerformanceSettingsTester(JobExecutionContext context) {
        return getApplicationContext(context).getBean(PerformanceSettingsTester.class);
    }

    private DataViewerMetadataService getDataViewerMetadataService(JobExecutionContext context) {
        return getApplicationContext(context).getBean(DataViewerMetadataService.class);
    }

    /**
     * The Spring context is read from the scheduler context under "applicationContext" on every
     * call. A SchedulerException is wrapped in LordeTiaException.
     */
    private ApplicationContext getApplicationContext(JobExecutionContext context) {
        try {
            // SchedulerContext is a map, so a missing entry gives null here. The caller's next
            // getBean call then fails with NullPointerException rather than LordeTiaException.
            return (ApplicationContext) context.getScheduler().getContext().get("applicationContext");
        } catch (SchedulerException ex) {
            throw new LordeTiaException("Could not retrieve application context.", ex);
        }
    }
    
}
