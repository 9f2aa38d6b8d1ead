/*
 * Exports stored synchronizations to a string through the injected Exporter, and imports them
 * back. On import, the Importer parses the input and the converter turns it into one form holder
 * per synchronization. Metadata for every object name is then fetched per entity type, and each
 * holder is checked against ServiceNow. Depending on ImportSettings, each holder is then created,
 * skipped, renamed or updated. Progress goes through an ImportExportAsyncReporting that wraps
 * either the real notification service or a no-op one. canImport does the same parsing but only
 * checks for duplicate names, and streamExportFile writes an export string into an HTTP response.
 */
package com.lordeTia.service.export;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.audit.events.sync.SyncUpdatedEvent;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncNotificationServiceNoop;
import com.lordeTia.service.async.AsyncProcessSummary;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.audit.AuditService;
import com.lordeTia.service.export.dto.CreateSyncFormsHolder;
import com.lordeTia.service.export.dto.CreateSynchronizationFormsHolders;
import com.lordeTia.service.export.dto.ExportedColumns;
import com.lordeTia.service.export.dto.ExportedSynchronizations;
import com.lordeTia.service.export.duplication.DuplicationInput;
import com.lordeTia.service.export.duplication.DuplicationInputList;
import com.lordeTia.service.export.duplication.DuplicationOutput;
import com.lordeTia.service.export.duplication.DuplicationResolutionType;
import com.lordeTia.service.export.duplication.DuplicationResolver;
import com.lordeTia.service.export.duplication.DuplicationResolverInputBuilder;
import com.lordeTia.service.metaData.BulkLoadProgress;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTableProvider;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsServiceStrategy;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.util.logging.LogUtils;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;
import com.lordeTia.ws.FindSncObjectBatchCreateCallback;
import com.lordeTia.ws.FindSncObjectConfig;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ImportExportServiceImpl implements ImportExportService {

    private static final Logger logger = LoggerFactory.getLogger(ImportExportServiceImpl.class);

    @Autowired
    private SynchronizationDao syncDao;

    @Autowired
    private SynchronizationSettingsServiceStrategy syncSettingsServiceStrategy;

    @Autowired
    private SchedulerService schedulerService;

    @Autowired
    private Exporter<List<SynchronizationEntity>> exporter;

    @Autowired
    private Importer<ExportedSynchronizations> importer;

    @Autowired
    private ImportExportObjectConverterConverter converter;

    @Autowired
    private DuplicationResolver duplicationResolver;

    @Autowired
    private AsyncNotificationService asyncNotificationService;

    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;

    @Autowired
    private Strategy strategy;

    @Autowired
    private CleanAndSyncToTmpTableProvider cleanAndSyncToTmpTableSystemProvider;

    @Autowired
    private AuditService auditService;

    @Autowired
    private SynchronizationService syncService;

    @Autowired
    private SafeGuard safeGuard;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Exports every synchronization returned by the named query SynchronizationEntity.findAll;
     * isV2Api is passed through unchanged to the exporter.
     */
    @Transactional
    @Override
    public String exportSynchronizations(boolean isV2Api) {
        return exporter.export(syncDao.find("SynchronizationEntity.findAll"), isV2Api);
    }

    /**
     * Same as the full export but limited to the given ids, inside a read-only transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public String exportSynchronizations(List<Long> ids, boolean isV2Api) {
        return exporter.export(syncDao.findByIds(ids), isV2Api);
    }

    /**
     * Parses the input, runs the whole import loop and returns the reporter's summary;
     * asyncReportingFlag only decides where progress notifications go.
     */
    @Override
    public AsyncProcessSummary importSynchronizations(String input, ImportSettings importSettings, boolean asyncReportingFlag) {
        logger.info("Starting synchronizations import.");
        // Parsing happens before the try block, so a parse failure throws without importStarted or
        // importFinished ever being reported.
        ExportedSynchronizations synchronizations = importer.doImport(input);
        // The progress counter is sized to the number of parsed synchronizations, for example 12
        // for an input holding 12.
        BulkLoadProgress bulkLoadProgress = new BulkLoadProgress(synchronizations.size());

        // With the flag false, progress events go to a no-op service, so the import runs without
        // async notifications.
        AsyncNotificationService asyncNotificationServiceToUse = asyncReportingFlag ?
                asyncNotificationService : new AsyncNotificationServiceNoop();
        ImportExportAsyncReporting asyncReporting =
                new ImportExportAsyncReporting(AsyncProcessType.IMPORT_SYNCHRONIZATION, asyncNotificationServiceToUse, bulkLoadProgress);
        try {
            asyncReporting.importStarted();
            CreateSynchronizationFormsHolders formHolders = converter.prepareSyncForms(synchronizations);
            logger.info("Input successfully parsed.");
            asyncReporting.inputParsed();

            persistSynchronizations(formHolders, synchronizations, importSettings, asyncReporting);
            logger.info("Import successfully finished: {}", asyncReporting.getSummary());
            return asyncReporting.getSummary();
        } finally {
            asyncReporting.importFinished();
        }

    }

    /**
     * Convenience overload that always reports progress asynchronously.
     */
    @Override
    public AsyncProcessSummary importSynchronizations(String input, ImportSettings settings) {
        return importSynchronizations(input, settings, true);
    }

    /**
     * Dry run that parses and converts the input like an import but persists nothing; it builds
     * one batch of duplication inputs from all forms and the mirror databases.
     */
    @Transactional
    @Override
    public boolean canImport(String input) {
        ExportedSynchronizations synchronizations = importer.doImport(input);
        CreateSynchronizationFormsHolders formHolders = converter.prepareSyncForms(synchronizations);
        List<CreateSynchronizationForm> createForms = formHolders.getCreateForms();
        List<SynchronizationSettingsForm> settingsForms = formHolders.getSettingsForms();
        DuplicationInputList duplicationInputs = new DuplicationResolverInputBuilder()
                .from(createForms, settingsForms, mirrorDatabases)
                .build();

        // Any name clash reported by the resolver makes the whole input unimportable, whatever
        // resolution type a later import would use.
        if (duplicationResolver.hasDuplicateNames(duplicationInputs)) {
            logger.info("Cannot import synchronizations - there are unresolved duplicates.");
            return false;
        }
        logger.info("Synchronizations can be imported - there are no unresolved duplicates.");
        return true;
    }

    /**
     * Fetches metadata first, then handles each holder in input order. A holder whose object is
     * missing in ServiceNow, or whose table-like object lacks sys_id, is reported and skipped.
     * Every other holder is either created or handled by the configured duplication resolution.
     */
    private void persistSynchronizations(CreateSynchronizationFormsHolders formHolders, ExportedSynchronizations synchronizations,
                                         ImportSettings importSettings, ImportExportAsyncReporting asyncReporting) {

        logger.info("Fetching metadata.");
        // Runs before the loop so that object lookups for all holders are issued in batches per
        // entity type rather than one per synchronization.
        fetchMetaData(formHolders, asyncReporting);

        asyncReporting.creatingSyncs(formHolders.size());

        LogUtils.ifInfoEnabled(logger, it ->
                it.info("Persisting synchronizations. Number of synchronizations: {}", String.format("%,d", formHolders.size())));
        for (int i = 0; i < formHolders.size(); i++) {
            CreateSyncFormsHolder forms = formHolders.get(i);
            SynchronizationSettingsForm settingsForm = forms.getSettingsForm();
            CreateSynchronizationForm synchronizationForm = forms.getSynchronizationForm();
            SchedulersForm schedulersForm = forms.getSchedulersForm();
            String syncName = settingsForm.getSynchronizationName();
            String sncTableName = synchronizationForm.getSelectedObject();
            // Mirror database info takes part in the duplication check, so the same names on
            // different mirror databases are checked separately.
            MirrorDbInfo mirrorDbInfo = mirrorDatabases.findMirrorInfoOrPrimary(synchronizationForm.getMirrorDbId(), synchronizationForm.getMirrorFsId());

            logger.info("{}/{} - persisting synchronization '{}'", i + 1, formHolders.size(), sncTableName);

            asyncReporting.creatingSync(sncTableName);

            // The entity type picks which SncObjectService implementation answers the existence
            // and column checks.
            SncObjectService sncObjectService = strategy.find(synchronizationForm.getEntityType(), SncObjectService.class);
            if (!sncObjectService.objectExists(sncTableName)) {
                logger.info("Not importing table {} because it wasn't found in ServiceNow.", synchronizationForm.getSelectedObject());
                asyncReporting.syncNotFound(synchronizationForm.getSelectedObject());
            } else if ((synchronizationForm.getEntityType() == SnowEntityDefinitionType.TABLE ||
                    SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(synchronizationForm.getEntityType())) &&
                    !sncObjectService.getSncObject(sncTableName).getAllColumns().containsColumn("sys_id")) {
                logger.info("Not importing table {} because it does not contain {} column.", synchronizationForm.getSelectedObject(), "sys_id");
                asyncReporting.sysIdColumnNotFound(sncTableName);
            } else {
                // Columns are looked up by the original sync name, before any rename changes the
                // form.
                ExportedColumns exportedColumns = synchronizations.getColumnsBySyncName(syncName);
                ExportedColumns exportedColumnsToExclude = synchronizations.getExcludedColumnsBySyncName(syncName);

                DuplicationInput duplicationInput =
                        new DuplicationInput(sncTableName, syncName, settingsForm.getMirrorTableName(), mirrorDbInfo);

                // NOT_DECIDED is treated like IGNORE, so an import without an explicit choice
                // never overwrites or duplicates existing synchronizations.
                if (duplicationResolver.hasDuplicateNames(duplicationInput)) {
                    if (DuplicationResolutionType.IGNORE == importSettings.getDuplicationResolutionType()
                            || DuplicationResolutionType.NOT_DECIDED == importSettings.getDuplicationResolutionType()) {
                        logger.info("Ignoring synchronization '{}' because it already exists.", syncName);
                        asyncReporting.ignoredExistingSync(syncName, sncTableName);
                    } else if (DuplicationResolutionType.RENAME == importSettings.getDuplicationResolutionType()) {
                        // The rename runs in its own transaction; createSyncRenamed overwrites the
                        // form's name, so syncRenamed reports the new name, not the imported one.
                        transactionalCallbackExecutor.runInTransaction(() -> {
                            Long syncId = createSyncRenamed(settingsForm, synchronizationForm, schedulersForm,
                                    exportedColumns, exportedColumnsToExclude, duplicationInput);

                            asyncReporting.syncRenamed(settingsForm.getSynchronizationName(), sncTableName, syncId);
                        });
                    } else if (DuplicationResolutionType.UPDATE == importSettings.getDuplicationResolutionType()) {
                        // With auditing on, the existing synchronization with details is read in a
                        // separate transaction before the update, so the audit event gets its
                        // pre-update state.
                        SynchronizationEntity oldSync = null;
                        if (auditService.isEnabled()) {
                            oldSync = transactionalCallbackExecutor.queryInTransaction(() -> {
                                SynchronizationEntity existingSync = syncDao.findSingleResult("SynchronizationEntity.findBySyncTableName",
                                        Map.of("syncName", syncName));
                                SynchronizationEntity oldSyncFound = null;
                                if (auditService.isEnabled()) {
                                    oldSyncFound = syncService.findSynchronizationWithDetails(existingSync.getEntityId());
                                }
                                return oldSyncFound;
                            });
                        }

                        // The update and its progress report run in one transaction, and the
                        // updated entity is returned for the audit event.
                        SynchronizationEntity sync = transactionalCallbackExecutor.queryInTransaction(() -> {
                            SynchronizationEntity updatedSync = updateSynchronization(settingsForm, synchronizationForm, schedulersForm,
                                    syncName, exportedColumns, exportedColumnsToExclude);

                            asyncReporting.syncUpdated(updatedSync.getEntityId());
                            return updatedSync;
                        });

                        // The audit event is written only after the update transaction has
                        // returned, pairing the old snapshot with the updated entity.
                        if (auditService.isEnabled()) {
                            auditService.auditEvent(new SyncUpdatedEvent(oldSync, sync));
                        }
                    } else {
                        // An unrecognised resolution type aborts the loop, so the remaining
                        // holders are not processed; the caller's finally block still reports the
                        // import as finished.
                        throw new LordeTiaException("Unknown duplication resolution type: " + importSettings.getDuplicationResolutionType());
                    }
                } else {
                    // No clash: the synchronization is created directly, without the
                    // TransactionalCallbackExecutor wrapper used for rename and update.
                    Long syncId = createSynchronization(settingsForm, synchronizationForm, schedulersForm,
                            exportedColumns, exportedColumnsToExclude);
                    asyncReporting.syncCreated(syncId);
                }
                // Only holders that passed both the existence and sys_id checks are counted as
                // processed here.
                asyncReporting.syncProcessed();
            }
        }
    }

    /**
     * Iterates over every SnowEntityDefinitionType and asks each type's service for that type's
     * object names. The config skips missing tables and tables without sys_id, and reports batch
     * progress into the shared BulkLoadProgress tagged with the type.
     */
    private void fetchMetaData(CreateSynchronizationFormsHolders formHolders, ImportExportAsyncReporting asyncReporting) {
        logger.info("Fetching metadata.");

        Map<SnowEntityDefinitionType, List<String>> objectNames = formHolders.getObjectNames();
        for (SnowEntityDefinitionType type : SnowEntityDefinitionType.values()) {
            SncObjectService sncObjectService = strategy.find(type, SncObjectService.class);

            FindSncObjectConfig config = new FindSncObjectConfig(FindSncObjectConfig.SkipNonExistingTables.YES,
                    FindSncObjectConfig.SkipTablesWithoutSysIdColumn.YES,
                    new FindSncObjectBatchCreateCallback(asyncReporting.getBulkLoadProgress(), asyncReporting.getType(),
                            asyncReporting.getAsyncNotificationService(), type));

            sncObjectService.getSncObjects(objectNames.get(type), config);
        }
        // Reports the total number of holders once every entity type has been queried.
        asyncReporting.metaDataFetched(formHolders.size());
        logger.info("Fetching metadata finished.");
    }

    /**
     * Chooses the settings service by entity type and creates the synchronization from the forms.
     * It passes the exported column type mappings and names plus the excluded column names, and
     * returns the new synchronization id.
     */
    private Long createSynchronization(final SynchronizationSettingsForm settingsForm, final CreateSynchronizationForm synchronizationForm,
                                       final SchedulersForm schedulersForm, final ExportedColumns exportedColumns,
                                       final ExportedColumns exportedColumnsToExclude) {
        SynchronizationSettingsService syncSettingService = syncSettingsServiceStrategy.getService(synchronizationForm.getEntityType());
        return syncSettingService.createSynchronizationSettings(synchronizationForm, settingsForm, schedulersForm,
                exportedColumns.getTypeMappings(), exportedColumns.getNames(), exportedColumnsToExclude.getNames());
    }

    /**
     * Asks the resolver for non-clashing names and writes both the mirror table name and the
     * synchronization name into the caller's settings form before creating it.
     */
    private Long createSyncRenamed(final SynchronizationSettingsForm settingsForm, final CreateSynchronizationForm synchronizationForm,
                                   final SchedulersForm schedulersForm, final ExportedColumns exportedColumns,
                                   final ExportedColumns exportedColumnsToExclude, DuplicationInput duplicationInput) {
        logger.info("Synchronization '{}' already exists -> it will be renamed.", settingsForm.getSynchronizationName());
        DuplicationOutput output = duplicationResolver.resolveDuplicateNames(duplicationInput);
        settingsForm.setMirrorTableName(output.getNewMirrorTableName());
        settingsForm.setSynchronizationName(output.getNewSyncName());

        return createSynchronization(settingsForm, synchronizationForm, schedulersForm, exportedColumns, exportedColumnsToExclude);
    }

    /**
     * Reloads the existing synchronization by name and updates its settings through the guard
     * without a token, using a clean-and-sync provider obtained for that entity. It then
     * reconfigures its scheduler from the imported schedulers form; the returned entity is the
     * reloaded instance.
     */
    private SynchronizationEntity updateSynchronization(final SynchronizationSettingsForm settingsForm, final CreateSynchronizationForm synchronizationForm,
                                                        final SchedulersForm schedulersForm, final String syncName, final ExportedColumns exportedColumns,
                                                        final ExportedColumns exportedColumnsToExclude) {
        SynchronizationEntity sync = syncDao.findSingleResult("SynchronizationEntity.findBySyncTableName", Map.of("syncName", syncName));
        SynchronizationSettingsService syncSettingService = syncSettingsServiceStrategy.getService(synchronizationForm.getEntityType());
        safeGuard.with(sync).withoutToken()
                .run(() -> syncSettingService.updateSynchronizationSettings(
                        sync.getEntityId(), settingsForm, exportedColumns.getTypeMappings(), exportedColumns.getNames(),
                        exportedColumnsToExclude.getNames(), cleanAndSyncToTmpTableSystemProvider.get(sync)
                ));

        schedulerService.configureScheduler(sync, schedulersForm);
        return sync;
    }

    @Override
    public void streamExportFile(String export, HttpServletResponse response) {
        // The Content-Disposition header makes clients save the body as an attachment named
        // export.xml.
        response.setHeader("Content-Disposition", "attachment; filename=\"export.xml\"");

        try {
            // getBytes() encodes the export with the platform default charset.
            ByteArrayInputStream is = new ByteArrayInputStream(export.getBytes());
            IOUtils.copy(is, response.getOutputStream());
        } catch (IOException e) {
            // An I/O failure while writing the response is rethrown unchecked as LordeTiaException
            // with the original cause.
            throw new LordeTiaException("Could not send export file in a request.", e);
        }

    }

    /**
     * Setters allow the field-injected exporter, importer and DAO to be replaced without the
     * Spring container.
     */
    public void setExporter(Exporter<List<SynchronizationEntity>> exporter) {
        this.exporter = exporter;
    }

    public void setImporter(Importer<ExportedSynchronizations> importer) {
        this.importer = importer;
    }

    public void setSynchronizationDao(SynchronizationDao synchronizationDao) {
        this.syncDao = synchronizationDao;
    }
}
