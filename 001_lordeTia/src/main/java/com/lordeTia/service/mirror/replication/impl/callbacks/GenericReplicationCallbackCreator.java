/*
 * Builds composite replication callbacks for each sync mode: upserted, diff, diff attachment,
 * incremental and non-updated attachment, audit delete and archive delete. Every public factory
 * starts from a fresh DelegatingReplicationCallback holding the shared interruption checker, then
 * adds injected callback beans to it in a fixed order chosen by mode flags. Upsert, diff and
 * attachment chains all go through the private create method. The two delete factories look up the
 * mirror database's replication config to choose between direct deletion and intermediate file
 * processing. The injected beans are shared by every chain built here, while the non-matching
 * records callback is built anew for each non-diff chain.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.UpsertedKeyByKeyReplication;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching.NonMatchingDelete;
import com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching.NonMatchingLogger;
import com.lordeTia.service.mirror.replication.impl.diff.DiffAttachmentKeyByKeyReplicationContext;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GenericReplicationCallbackCreator {
    /**
     * Given to every DelegatingReplicationCallback through createForAll, so every chain built here
     * carries the same interruption checker.
     */
    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;

    /**
     * Used only to build the NonMatchingRecordsDeletingReplicationCallback that create adds to
     * non-diff chains.
     */
    @Autowired
    @Qualifier("upsertedGetKeysGetRecordsReplicationImpl")
    private UpsertedKeyByKeyReplication<ReplicationContext> upsertedKeyByKeyReplication;

    @Autowired
    @Qualifier("dataUpsertingReplicationCallback")
    private ReplicationCallback dataUpsertingReplicationCallback;
    @Autowired
    @Qualifier("updateActivityLogAfterDataUpsertedReplicationCallback")
    private ReplicationCallback updateActivityLogAfterDataUpsertedReplicationCallback;

    @Autowired
    @Qualifier("tableSizeLimitCheckingReplicationCallback")
    private ReplicationCallback tableSizeLimitCheckingReplicationCallback;
    @Autowired
    @Qualifier("auditColumnsAddingReplicationCallback")
    private ReplicationCallback auditColumnsAddingReplicationCallback;
    /**
     * Added near the end of every chain built by create, after the upsert error handling; the
     * delete chains do not add it.
     */
    @Autowired
    @Qualifier("latestDateCoveredReplicationCallback")
    protected ReplicationCallback latestDateCoveredReplicationCallback;
    @Autowired
    @Qualifier("upsertErrorsHandlingReplicationCallback")
    private ReplicationCallback upsertErrorsHandlingReplicationCallback;
    @Autowired
    @Qualifier("diffDeletingReplicationCallback")
    private ReplicationCallback diffDeletingCallback;
    @Autowired
    @Qualifier("auditDeletingReplicationCallback")
    private ReplicationCallback auditDeletingReplicationCallback;
    @Autowired
    @Qualifier("runningAuditDeletePhaseMessageDeleteStrategyCallback")
    private ReplicationCallback runningAuditDeletePhaseMessageDeleteStrategyCallback;
    @Autowired
    @Qualifier("dataArchiveDeletingReplicationCallback")
    private ReplicationCallback dataArchiveDeletingReplicationCallback;
    @Autowired
    @Qualifier("diffSyncLogFieldsUpdatingReplicationCallback")
    private ReplicationCallback diffSyncLogFieldsUpdatingReplicationCallback;
    @Autowired
    @Qualifier("floatingRangeLoggingReplicationCallback")
    private ReplicationCallback floatingRangeLoggingReplicationCallback;
    @Autowired
    @Qualifier("responseSizeRememberingReplicationCallback")
    private ReplicationCallback recordListSizeRememberingReplicationCallback;
    @Autowired
    @Qualifier("uniqueSysIdEnforcingReplicationCallback")
    private ReplicationCallback uniqueSysIdEnforcingReplicationCallback;
    /**
     * The create method adds either this REST variant or the performance variant below, never
     * both, and only for step-by-step chains.
     */
    @Autowired
    @Qualifier("resumePointForRecordsByRecordsReplicationRestCallback")
    private ReplicationCallback lastSysIdStoringReplicationRestCallback;
    @Autowired
    @Qualifier("resumePointForRecordsByRecordsReplicationPerformanceCallback")
    private ReplicationCallback lastSysIdStoringReplicationPerformanceCallback;
    @Autowired
    @Qualifier("resumePointStoringReplicationCallback")
    private ReplicationCallback resumePointStoringReplicationCallback;
    @Autowired
    @Qualifier("resumePointForGetKeyGetRecordsReplicationCallback")
    private ReplicationCallback resumePointForGetKeyGetRecordsReplicationCallback;
    @Autowired
    @Qualifier("resumePointForDiffSyncReplicationCallback")
    private ReplicationCallback resumePointForDiffSyncReplicationCallback;
    @Autowired
    @Qualifier("upsertBufferCleaningReplicationCallback")
    private ReplicationCallback upsertBufferCleaningReplicationCallback;
    @Autowired
    @Qualifier("activityStateUpdatingReplicationCallback")
    private ReplicationCallback activityStateUpdatingReplicationCallback;
    /**
     * Passed into each new NonMatchingRecordsDeletingReplicationCallback together with the two
     * non-matching helpers.
     */
    @Autowired
    @Qualifier("tableSizeSysIdRangeWithoutEncQuerySupport")
    private SysIdRangeSupport sysIdRangeSupport;
    @Autowired
    @Qualifier("intermediateFileProcessorReplicationCallback")
    private ReplicationCallback intermediateFileProcessorReplicationCallback;
    /**
     * Used only in audit delete chains that take the intermediate file branch, where it is
     * followed by the cloud files audit deleting callback.
     */
    @Autowired
    @Qualifier("intermediateFileProcessorDeleteInCloudFilesReplicationCallback")
    private ReplicationCallback intermediateFileProcessorAuditDeleteReplicationCallback;
    @Autowired
    @Qualifier("intermediateFileProcessorArchiveDeleteReplicationCallback")
    private ReplicationCallback intermediateFileProcessorArchiveDeleteReplicationCallback;
    @Autowired
    @Qualifier("auditDeletingCloudFilesReplicationCallback")
    private ReplicationCallback auditDeletingCloudFilesReplicationCallback;
    @Autowired
    @Qualifier("archiveToCloudFilesReplicationCallback")
    private ReplicationCallback archiveToCloudFilesReplicationCallback;
    @Autowired
    @Qualifier("danglingAttachmentsCleanupReplicationCallback")
    private ReplicationCallback danglingAttachmentsCleanupReplicationCallback;
    @Autowired
    @Qualifier("dataViewerMetadataReplicationCallback")
    private ReplicationCallback dataViewerMetadataReplicationCallback;

    @Autowired
    @Qualifier("newestEntryDateReplicationCallback")
    private ReplicationCallback newestEntryDateReplicationCallback;
    @Autowired
    @Qualifier("countsLoggingReplicationCallback")
    private ReplicationCallback countsLoggingReplicationCallback;

    /**
     * Together with nonMatchingLogger, handed to every non-matching records callback that create
     * builds.
     */
    @Autowired
    private NonMatchingDelete nonMatchingDelete;
    @Autowired
    private NonMatchingLogger nonMatchingLogger;

    /**
     * Resolves the mirror database by id in the two delete factories so they can read its
     * replication config and database type.
     */
    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Its API setting decides which resume point callback a step-by-step chain gets.
     */
    @Autowired
    private ServiceNowConfig serviceNowConfig;

    /**
     * A non-diff, non-attachment chain, so it includes data upserting and non-matching record
     * deletion. The last-sys-id callback is added only when isStepByStep is true, and the get-key
     * resume point only when isKeyByKey is true.
     */
    public <C extends ReplicationContext> ReplicationCallback<C> createForUpsertedReplication(boolean isStepByStep,
                                                                                               boolean isKeyByKey) {
        return create(false, isStepByStep, isKeyByKey, AttachmentConfig.IS_NOT_ATTACHMENT_SYNC);
    }

    /**
     * Diff mode leaves out non-matching deletion and adds the diff log fields, diff resume point,
     * diff deleting and upsert buffer cleaning callbacks.
     */
    public <C extends DiffKeyByKeyReplicationContext> ReplicationCallback<C> createForDiffSyncReplication() {
        return create(true, false, false, AttachmentConfig.IS_NOT_ATTACHMENT_SYNC);
    }

    /**
     * Same flags as the plain diff chain, but with an attachment config. Data upserting is
     * therefore left out and dangling attachment cleanup is added, because this config does not
     * insert non-updated attachments.
     */
    public <C extends DiffAttachmentKeyByKeyReplicationContext> ReplicationCallback<C> createForDiffSyncAttachmentReplication() {
        return create(true, false, false, AttachmentConfig.DIFF_ATTACHMENT_SYNC);
    }

    /**
     * Example: a table entity type on a database whose config stores data to files gets the
     * intermediate file and cloud files audit deleting callbacks. The same type on a database that
     * neither stores to files nor supports delete via intermediary files gets the direct audit
     * deleting callback.
     */
    public <C extends GetKeysGetRecordsReplicationContext> ReplicationCallback<C> createForAuditDeleteReplication(
            SnowEntityDefinitionType currentSyncType, Long mirrorDbId) {
        DelegatingReplicationCallback<C> delegatingCallback = createForAll();

        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
        ReplicationConfig replicationConfig = mirrorDatabaseWrapper.getReplicationConfig();
        boolean supportsDeleteViaIntermediaryFiles = DatabaseType.supportsDeleteViaIntermediaryFiles(
                mirrorDatabaseWrapper.info().type());

        // Direct deletion is used when the database neither stores data to files nor supports
        // intermediary-file deletes, or when the sync type is outside TABLE_AND_VIEW_SET. Any type
        // outside that set takes the direct path whatever the database can do.
        if ((!replicationConfig.storesDataToFiles() && !supportsDeleteViaIntermediaryFiles) ||
                !SnowEntityDefinitionType.TABLE_AND_VIEW_SET.contains(currentSyncType)) {
            delegatingCallback.add(auditDeletingReplicationCallback);
        } else {
            delegatingCallback.add(intermediateFileProcessorAuditDeleteReplicationCallback);
            delegatingCallback.add(auditDeletingCloudFilesReplicationCallback);
        }

        // Added after either branch, so the phase message callback always comes last in the audit
        // delete chain.
        delegatingCallback.add(runningAuditDeletePhaseMessageDeleteStrategyCallback);

        return delegatingCallback;
    }

    /**
     * Unlike the audit delete chain, only storesDataToFiles and the entity type matter here; the
     * database type's intermediary-file support is not consulted.
     */
    public <C extends RecordsByRecordsReplicationContext> ReplicationCallback<C> createForDataArchiveDeleteReplication(
            SnowEntityDefinitionType currentSyncType, Long mirrorDbId) {
        DelegatingReplicationCallback<C> delegatingCallback = createForAll();

        ReplicationConfig replicationConfig = mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig();
        // Both conditions must hold for the file-based archive path; otherwise the chain uses the
        // direct data archive deleting callback.
        if (replicationConfig.storesDataToFiles() && SnowEntityDefinitionType.TABLE_AND_VIEW_SET.contains(currentSyncType)) {
            delegatingCallback.add(intermediateFileProcessorArchiveDeleteReplicationCallback);
            delegatingCallback.add(archiveToCloudFilesReplicationCallback);
        } else {
            delegatingCallback.add(dataArchiveDeletingReplicationCallback);
        }

        delegatingCallback.add(runningAuditDeletePhaseMessageDeleteStrategyCallback);

        return delegatingCallback;
    }

    /**
     * Incremental attachment sync does not insert non-updated attachments, so its chain includes
     * dangling attachment cleanup.
     */
    public <C extends AttachmentsReplicationContext> ReplicationCallback<C> createAttachments() {
        return createAttachments(AttachmentConfig.INCREMENTAL_ATTACHMENT_SYNC);
    }

    /**
     * Sets isInsertNonUpdated, which is the only case where create leaves out dangling attachment
     * cleanup for an attachment sync.
     */
    public <C extends AttachmentsReplicationContext> ReplicationCallback<C> createNonUpdatedAttachments() {
        return createAttachments(AttachmentConfig.NON_UPDATED_ATTACHMENT_SYNC);
    }

    /**
     * Attachment chains are always key-by-key and never diff or step-by-step. They therefore get
     * the get-key resume point and non-matching deletion, but no data upserting.
     */
    private <C extends AttachmentsReplicationContext> ReplicationCallback<C> createAttachments(AttachmentConfig attachmentConfig) {
        return create(false, false, true, attachmentConfig);
    }

    /**
     * Adds callbacks in a fixed sequence: mode-specific callbacks first, then the common checks
     * and logging, then resume point, activity state, newest entry date, data viewer metadata and
     * counts logging. Flags only add or skip entries, so the relative order of the entries present
     * stays the same across modes.
     */
    private <C extends ReplicationContext> DelegatingReplicationCallback<C> create(boolean isDiff, boolean isStepByStep,
                                                                                   boolean isKeyByKey, AttachmentConfig attachmentConfig) {
        DelegatingReplicationCallback<C> delegatingCallback = createForAll();

        // Example: INCREMENTAL_ATTACHMENT_SYNC (true, false) passes this check, but
        // NON_UPDATED_ATTACHMENT_SYNC (true, true) does not.
        if (attachmentConfig.isAttachmentSync() && !attachmentConfig.isInsertNonUpdated()) {
            delegatingCallback.add(danglingAttachmentsCleanupReplicationCallback);
        }

        // Attachment syncs never get the generic data upserting callback; every non-attachment
        // chain gets it.
        if (!attachmentConfig.isAttachmentSync()) {
            delegatingCallback.add(dataUpsertingReplicationCallback);
        }

        delegatingCallback.add(updateActivityLogAfterDataUpsertedReplicationCallback);

        if (!isDiff) {
            // A new instance for each chain, so any state it holds is not shared between chains,
            // unlike the injected beans.
            delegatingCallback.add(new NonMatchingRecordsDeletingReplicationCallback<>(upsertedKeyByKeyReplication, sysIdRangeSupport,
                    nonMatchingDelete, nonMatchingLogger));
        }

        if (isDiff) {
            delegatingCallback.add(diffSyncLogFieldsUpdatingReplicationCallback);
        }

        if (isStepByStep) {
            // Any API value other than PERFORMANCE, including null since equals is called on the
            // constant, selects the REST variant.
            ReplicationCallback lastSysIdStoringReplicationCallback =
                    ApiType.PERFORMANCE.equals(serviceNowConfig.getApi()) ? lastSysIdStoringReplicationPerformanceCallback :
                    lastSysIdStoringReplicationRestCallback;
            delegatingCallback.add(lastSysIdStoringReplicationCallback);
        }

        if (isKeyByKey) {
            delegatingCallback.add(resumePointForGetKeyGetRecordsReplicationCallback);
        }

        if (isDiff) {
            delegatingCallback.add(resumePointForDiffSyncReplicationCallback);
        }

        if (isDiff) {
            delegatingCallback.add(diffDeletingCallback);
        }

        // These seven callbacks are added to every chain built by create, whatever the flags.
        delegatingCallback.add(tableSizeLimitCheckingReplicationCallback);
        delegatingCallback.add(auditColumnsAddingReplicationCallback);
        delegatingCallback.add(latestDateCoveredReplicationCallback);
        delegatingCallback.add(upsertErrorsHandlingReplicationCallback);
        delegatingCallback.add(floatingRangeLoggingReplicationCallback);
        delegatingCallback.add(recordListSizeRememberingReplicationCallback);
        delegatingCallback.add(uniqueSysIdEnforcingReplicationCallback);

        // Added unconditionally, so every mode chain, including the attachment chains, carries
        // intermediate file processing.
        delegatingCallback.add(intermediateFileProcessorReplicationCallback);

        // Upsert buffer cleaning is added only for diff chains and is placed after intermediate
        // file processing.
        if (isDiff) {
            delegatingCallback.add(upsertBufferCleaningReplicationCallback);
        }

        // The resume point storing callback comes after all mode-specific resume point callbacks
        // added earlier.
        delegatingCallback.add(resumePointStoringReplicationCallback);
        delegatingCallback.add(activityStateUpdatingReplicationCallback);
        delegatingCallback.add(newestEntryDateReplicationCallback);
        delegatingCallback.add(dataViewerMetadataReplicationCallback);
        delegatingCallback.add(countsLoggingReplicationCallback);

        return delegatingCallback;
    }

    /**
     * Returns a new instance on each call, so callbacks added to one chain never appear in
     * another.
     */
    private <C extends ReplicationContext> DelegatingReplicationCallback<C> createForAll() {
        return new DelegatingReplicationCallback<>(interruptionChecker);
    }

    /**
     * DIFF_ATTACHMENT_SYNC and INCREMENTAL_ATTACHMENT_SYNC hold identical values, so create builds
     * the same callbacks for both; only NON_UPDATED_ATTACHMENT_SYNC sets isInsertNonUpdated.
     */
    record AttachmentConfig(boolean isAttachmentSync, boolean isInsertNonUpdated) {
        static final AttachmentConfig IS_NOT_ATTACHMENT_SYNC = new AttachmentConfig(false, false);
        static final AttachmentConfig DIFF_ATTACHMENT_SYNC = new AttachmentConfig(true, false);
        static final AttachmentConfig INCREMENTAL_ATTACHMENT_SYNC = new AttachmentConfig(true, false);
        static final AttachmentConfig NON_UPDATED_ATTACHMENT_SYNC = new AttachmentConfig(true, true);
    }
}
