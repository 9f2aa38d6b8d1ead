package com.lordeTia.service.synchronization.action;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.action.impl.CancelSynchronizationsResult;
import com.lordeTia.service.synchronization.action.impl.CleanActionResult;
import com.lordeTia.service.synchronization.action.impl.CleanAndSynchronizeResult;
import com.lordeTia.service.synchronization.action.impl.DifferentialSynchronizationResult;
import com.lordeTia.service.synchronization.action.impl.ResumeLastsSyncResult;
import com.lordeTia.service.synchronization.action.impl.RunSynchronizationsResult;
import com.lordeTia.service.synchronization.action.impl.SyncFromResult;
import com.lordeTia.service.synchronization.action.impl.consistencycheck.ConsistencyCheckResult;
import com.lordeTia.service.synchronization.action.impl.displayvalues.SyncDisplayValuesResult;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.security.access.prepost.PreAuthorize;

@PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
public interface SynchronizationActionService {
    /**
     * Method should be called if selected synchronization is waiting (e.g. in queue for a synchronization)
     *
     * @param id synchronization
     */
    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void cancelSynchronization(final Long id);

    /**
     * Drops a table in which selected synchronization was saved.
     *
     * @param id synchronization which metadata you wants to clear
     * @throws LordeTiaException if any of the selected synchronizations is running
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    CleanActionResult clearSynchronization(final Long id, final CleanAndSyncToTmpTable type);

    /**
     * Activates synchronization.
     *
     * @param synchronizationId synchronization that have to be activated
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void activateSynchronization(final Long synchronizationId);

    /**
     * Activates synchronizations.
     *
     * @param synchronizationIds SynchronizationIds that should be activated
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void activateSynchronizations(final List<Long> synchronizationIds);


    /**
     * Deactivates synchronization with provided id.
     *
     * @param synchronizationId to be deactivated
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void deactivateSynchronizations(final Long synchronizationId);

    /**
     * Deactivates synchronizations with provided ids.
     *
     * @param synchronizationIds to be deactivated
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void deactivateSynchronizations(final List<Long> synchronizationIds);

    /**
     * Runs synchronization process as an Incremental synchronization. Synchronization is run async
     * in a new thread and a Spring Event is triggered for the end of the process.
     * <p>
     * If the synchronization is already running (does not matter what running workflow was used)
     * then {@link SynchronizationAlreadyRunningException} is thrown.
     *
     * @param id synchronizationId that should be synchronized
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL')")
    void runSynchronization(final Long id);

    /**
     * Runs synchronization process as an Incremental synchronization with a provided config.
     * <p>
     * If the synchronization is already running (does not matter what running workflow was used)
     * then {@link SynchronizationAlreadyRunningException} is thrown.
     *
     * @param id     synchronizationId that should be synchronized
     * @param config config that should be used instead of the synchronization configuration
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void runSynchronization(final Long id, final IncrementalSyncConfig config);

    /**
     * Runs Incremental Synchronization for all synchronizations with provided ids. Synchronization is run async in
     * a new thread and a Spring Event is triggered for the end of the process.
     * <p>
     * If the synchronization is already running (does not matter what running workflow was used)
     * then synchronization won't be added to the queue.
     *
     * @param ids ids for synchronization which should be synchronized incrementally
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    RunSynchronizationsResult runSynchronizations(final List<Long> ids);

    /**
     * Runs differential synchronization process.
     * If the synchronization is already running then an exception is thrown.
     *
     * @param id of synchronization that should be synchronized
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void differentialSynchronization(final Long id);


    /**
     * Runs differential synchronization process.
     * If the synchronization is already running then an exception is thrown.
     *
     * @param id     of synchronization that should be synchronized
     * @param config config of the differential synchronization, e.g. whether it is a dry run
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void differentialSynchronization(final Long id, final DiffSyncConfig config);

    /**
     * Planned for multiple synchronizations! The only difference is that it can handle multiple synchronizations and can return multiple SynchronizationActionFailures
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    DifferentialSynchronizationResult differentialSynchronization(final Collection<Long> synchronizationIds);

    /**
     * Runs SyncFrom for a synchronization.
     *
     * @param syncId        synchronization identifier
     * @param syncFromDate  sync from value
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void syncFrom(final Long syncId, final Date syncFromDate);

    /**
     * Runs SyncFrom for a synchronization and a config is used as the synchronization configuration.
     *
     * @param syncId        synchronization identifier
     * @param syncFromDate  sync from value
     * @param config        config for synchronization configuration
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void syncFrom(final Long syncId, final Date syncFromDate, final Config config);

    /**
     * Runs SyncFrom for all the synchronizations which are inputted!
     * WARNING: It can happen that some synchronizations fail and order of synchronizations could be incorrect!
     *
     * @param synchronizationIds synchronization identifiers
     * @param syncFrom           sync from value
     * @return SyncFromResult
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    SyncFromResult syncFrom(final Collection<Long> synchronizationIds, final Date syncFrom);

    /**
     * Runs SyncDisplayValues for a synchronization which are inputted!
     *
     * @param synchronizationId  synchronization identifier
     * @param config  defines encodedQuery and other options
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void syncDisplayValues(final Long synchronizationId, final Config config);

    /**
     * Runs SyncDisplayValues for all the synchronizations which are inputted!
     *
     * @param synchronizationIds synchronization identifiers
     * @param config  defines encodedQuery and other options
     *
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    SyncDisplayValuesResult syncDisplayValues(final Collection<Long> synchronizationIds, final Config config);

    /**
     * Runs consistency check for a synchronization which are inputted!
     *
     * @param synchronizationId  synchronization identifier
     * @param config  defines encodedQuery and other options
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void consistencyCheck(final Long synchronizationId, final Config config);

    /**
     * Runs consistency check for all the synchronizations which are inputted!
     *
     * @param synchronizationIds synchronization identifiers
     * @param config  defines encodedQuery and other options
     *
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    ConsistencyCheckResult consistencyCheck(final Collection<Long> synchronizationIds, final Config config);

    /**
     * For a provided synchronization resume last synchronization linked to it.
     *
     * @param synchronizationId of synchronization that should be synced.
     */
    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void resumeLastSync(final Long synchronizationId);

    /**
     * Method resumes Synchronizations for provided ids. The difference between this and {@link #syncFrom(Collection, Date)}
     * is that for this method we resume Synchronization, which are in FAILED/DANGLING state to the last available stable
     * state and triggered a synchronization process for it.
     * <p>
     * We find the last SUCCESSFULL synchronization and start incremental synchronization from it. If no successful sync
     * was found for that synchronization then do a differential sync.
     *
     * @param synchronizationIds Ids for synchronizations that should be synced.
     */
    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    ResumeLastsSyncResult resumeLastSync(final Collection<Long> synchronizationIds);

    /**
     * Deletes selected synchronization and metadata.
     *
     * @param deleteTables if true then drops synchronized table if it exists.
     * @param id           of synchronization that should be deleted
     * @throws LordeTiaException if synchronization is queued or running
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void deleteSynchronization(final Long id, final boolean deleteTables);

    /**
     * Deletes multiple synchronizations with an specific id.
     *
     * @param ids                  collection of ids
     * @param deleteSynchronizedTable when true then this method drops synchronized table
     * @param ignoreMissing        when true then ids that cannot be found are skipped instead of throwing
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void deleteSynchronizations(final List<Long> ids, final boolean deleteSynchronizedTable, final boolean ignoreMissing);

    /**
     * Runs the quartz sync process for an immediate sync over an empty table if the table could be zipped.
     *
     * @param id synchronization id
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void cleanAndSynchronize(final Long id);

    /**
     * Runs the quartz sync process for an immediate sync over an empty table if the table could be zipped.
     *
     * @param id synchronization id
     * @param config synchronization configuration used in the synchronization process
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void cleanAndSynchronize(final Long id, final Config config);

    /**
     * Runs the quartz sync process as an immediate sync over an empty table for multiple synchronizations.
     * The table should be NOT zipped to get this to work.
     * @param ids synchronizations that should be cleaned & synchronized
     * @return all the synchronizations which could not be executed because of some failures
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    CleanAndSynchronizeResult cleanAndSynchronize(final List<Long> ids);

    /**
     * Archive table and clean it for the synchronization. If the table is not empty then
     * it's archived in Storage and after is cleared.
     *
     * @param id of the synchronization
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void cleanAndArchive(final Long id);

    /**
     * Archive table and clean it for the synchronization. If the table is not empty then
     * it's archived in Storage and after is cleared.
     *
     * @param ids of the synchronizations
     * @return result
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    CleanAndSynchronizeResult cleanAndArchive(final List<Long> ids);

    /**
     * Cancels queued or running synchronizations.
     * @param synchronizationIds Ids for synchronization that should be marked as cancelled!
     * @return return CancelSynchronizationsResult
     */
    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    CancelSynchronizationsResult cancelSynchronization(final List<Long> synchronizationIds);

    /**
     * After calling this method synchronization is marked as requiring a Full Reset of the database (clean and sync)
     * because some of the columns were add or updated.
     * <p>
     * Based on synchronization configuration if autoUpdate is turned OFF, then message is add to the synchronization
     * otherwise the complete run is skipped and status set to {@link LoadWorkflowStatus#DANGLING} because of {@link AutoSchemaUpdate}.
     * <p>
     * If the @autoSchemaUpdate is null then synchronization is using lordeTia.synchronization.schemaUpdate.default
     * value which could be set in the application.yml file.
     *
     * @param synchronizationId that needs attention
     */
    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void metaDataChangedSoThatCleanAndSyncIsRequired(final Long synchronizationId, final String startedBy);

    /**
     * Config defines values which are fetch for a synchronization instead of getting them from the database.
     */
    class Config {
        /**
         * The only non-nullable setting. false means the default scheduling path rather than
         * running immediately in a new thread.
         */
        private final boolean runNowInNewThread;
        private final SchedulerPriority schedulerPriority;
        private final String encodedQuery;
        private final AutoSchemaUpdate autoSchemaUpdate;
        private final DeleteType deleteType;
        private final UseTmpTablesOption cleanAndSyncToTmpTable;
        private final LoadExecutionType executionType;
        /**
         * Boxed Integer so that null can mean "not set", separate from an offset of 0.
         */
        private final Integer syncFromOffset;
        private final Set<Workflow> allowedWorkflows;

        /**
         * Shared default: not run in a new thread, no overrides, and all workflows except archive.
         * Every nullable getter returns null here, so each setting comes from the synchronization
         * itself.
         */
        public static final Config DEFAULT_CONFIG = new Config(
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                Workflow.allWithoutArchive());

        /**
         * Copies the first six values from the given config and takes execution type, offset and
         * workflows from the arguments. A null config throws NullPointerException when its getters
         * are called. Subclass fields such as syncFromType or dryRun are not carried over, because
         * the result is a plain Config.
         */
        public Config(Config config, LoadExecutionType executionType, Integer syncFromOffset, ImmutableSet<Workflow> allowedWorkflows) {
            this(config.isRunNowInNewThread(),
                    config.getSchedulerPriority(),
                    config.getEncodedQuery(),
                    config.getAutoSchemaUpdate(),
                    config.getDeleteType(),
                    config.getCleanAndSyncToTmpTable(),
                    executionType, syncFromOffset, allowedWorkflows);
        }

        /**
         * The tmp-table option arrives as "type" and is stored in cleanAndSyncToTmpTable. Every
         * argument except runNowInNewThread may be null, and null means no override for that
         * setting.
         */
        public Config(final boolean runNowInNewThread,
                      final SchedulerPriority schedulerPriority,
                      final String encodedQuery,
                      final AutoSchemaUpdate autoSchemaUpdate,
                      final DeleteType deleteType,
                      final UseTmpTablesOption type,
                      final LoadExecutionType executionType,
                      final Integer syncFromOffset,
                      final ImmutableSet<Workflow> allowedWorkflows) {
            this.runNowInNewThread = runNowInNewThread;
            this.schedulerPriority = schedulerPriority;
            this.encodedQuery = encodedQuery;
            this.autoSchemaUpdate = autoSchemaUpdate;
            this.deleteType = deleteType;
            this.cleanAndSyncToTmpTable = type;
            this.executionType = executionType;
            this.syncFromOffset = syncFromOffset;
            // The parameter is an ImmutableSet, so the set held here cannot be modified afterwards
            // through any reference. It may still be null.
            this.allowedWorkflows = allowedWorkflows;
        }

        public boolean isRunNowInNewThread() {
            return runNowInNewThread;
        }

        /**
         * Null means the synchronization's own scheduler priority applies.
         */
        @Nullable
        public SchedulerPriority getSchedulerPriority() {
            return schedulerPriority;
        }

        /**
         * If provided then ignore synchronization encoded query and use provided one!
         *
         * @return encoded query which should be used to get information about the table
         */
        @Nullable
        public String getEncodedQuery() {
            return encodedQuery;
        }

        /**
         * Null means the synchronization's own setting applies. The interface documentation states
         * that this falls back to the configured schema-update default.
         */
        @Nullable
        public AutoSchemaUpdate getAutoSchemaUpdate() {
            return autoSchemaUpdate;
        }

        /**
         * When set then use provided strategy type in the synchronization otherwise
         * application.synchronization.deleteStrategyType is taken from Spring configuration file.
         * Default value is DELETE_STRATEGY
         *
         * @return delete strategy type
         */
        @Nullable
        public DeleteType getDeleteType() {
            return deleteType;
        }

        /**
         * Null means the synchronization's own tmp-table setting applies.
         */
        @Nullable
        public UseTmpTablesOption getCleanAndSyncToTmpTable() {
            return cleanAndSyncToTmpTable;
        }

        @Nullable
        public LoadExecutionType getExecutionType() {
            return executionType;
        }

        /**
         * Only set through the full constructor or the copy constructor. Incremental and diff
         * configs always return null here.
         */
        @Nullable
        public Integer getSyncFromOffset() {
            return syncFromOffset;
        }

        /**
         * If provided executes only synchronizations with this workflow!
         *
         * @return workflow which should be executed
         */
        @Nullable
        public Set<Workflow> getAllowedWorkflows() {
            return allowedWorkflows;
        }
    }

    /**
     * Adds the incremental start point and the checkUpdated flag to the base options. Instances
     * are immutable because all fields are final and there are no setters.
     */
    class IncrementalSyncConfig extends Config {
        /**
         * Shares runNowInNewThread (false), priority (null) and encoded query (null) with
         * Config.DEFAULT_CONFIG. It starts from the last successful run and leaves every other
         * option null.
         */
        public static final IncrementalSyncConfig DEFAULT_CONFIG = new IncrementalSyncConfig(
                Config.DEFAULT_CONFIG.isRunNowInNewThread(),
                Config.DEFAULT_CONFIG.getSchedulerPriority(),
                Config.DEFAULT_CONFIG.getEncodedQuery(),
                null,
                null,
                SyncFromType.LAST_SUCCESSFUL,
                null,
                null,
                null);

        private final SyncFromType syncFromType;
        /**
         * Not validated against syncFromType, so a date may be present with LAST_SUCCESSFUL or
         * missing with SELECTED_DATE_TIME.
         */
        private final Date syncFromDateTime;
        private final Boolean checkUpdated;

        public IncrementalSyncConfig(final boolean runNowInNewThread,
                                     final SchedulerPriority schedulerPriority,
                                     final String encodedQuery,
                                     final AutoSchemaUpdate autoSchemaUpdate,
                                     final DeleteType deleteType,
                                     final SyncFromType syncFromType,
                                     final Date syncFromDateTime,
                                     final Boolean checkUpdated,
                                     final UseTmpTablesOption type) {
            // Incremental configs always get Workflow.all() and null execution type and offset,
            // whatever the caller wants. Config.DEFAULT_CONFIG uses Workflow.allWithoutArchive(),
            // so the two defaults allow different workflow sets.
            super(runNowInNewThread, schedulerPriority, encodedQuery, autoSchemaUpdate, deleteType, type, null, null, Workflow.all());
            this.syncFromType = syncFromType;
            this.syncFromDateTime = syncFromDateTime;
            this.checkUpdated = checkUpdated;
        }

        /**
         * LAST_SUCCESSFUL in the default incremental config. The constructor does not check this
         * value, so it may also be null.
         */
        public SyncFromType getSyncFromType() {
            return syncFromType;
        }

        /**
         * Null in IncrementalSyncConfig.DEFAULT_CONFIG. A date is only expected alongside
         * SELECTED_DATE_TIME.
         */
        public Date getSyncFromDateTime() {
            return syncFromDateTime;
        }

        /**
         * Boxed Boolean that may be null, which is distinct from false. Unboxing it directly into
         * a boolean throws NullPointerException when it is unset.
         */
        public Boolean isCheckUpdated() {
            return checkUpdated;
        }

        /**
         * The start point for an incremental run: either the last successful run or an explicit
         * date.
         */
        public enum SyncFromType {
            LAST_SUCCESSFUL,
            SELECTED_DATE_TIME;

            private static final String KEY_PREFIX = "application.synchronization.runExceptionally.syncFromType.";

            /**
             * Returns the constant name unchanged, so it is only as stable as the enum constant
             * itself.
             */
            public String getName() {
                return this.name();
            }

            /**
             * Builds a configuration key from the constant name, for example
             * "application.synchronization.runExceptionally.syncFromType.LAST_SUCCESSFUL".
             * Renaming a constant changes its key, so any entries stored under the old key stop
             * matching.
             */
            public String getKey() {
                return KEY_PREFIX + this.name();
            }
        }
    }

    /**
     * Adds the dryRun and checkUpdated flags to the base options. Both are boxed so that "not
     * given" can be told apart from false.
     */
    class DiffSyncConfig extends Config {
        private final Boolean dryRun;
        private final Boolean checkUpdated;

        public DiffSyncConfig(final boolean runNowInNewThread,
                              final SchedulerPriority schedulerPriority,
                              final String encodedQuery,
                              final AutoSchemaUpdate autoSchemaUpdate,
                              final DeleteType deleteType,
                              final Boolean dryRun,
                              final Boolean checkUpdated,
                              final UseTmpTablesOption cleanAndSyncToTmpTable) {
            // Diff configs always get Workflow.allWithoutArchive() and null execution type and
            // offset.
            super(runNowInNewThread, schedulerPriority, encodedQuery, autoSchemaUpdate, deleteType, cleanAndSyncToTmpTable, null, null, Workflow.allWithoutArchive());
            this.dryRun = dryRun;
            this.checkUpdated = checkUpdated;
        }

        /**
         * May be null when no dry-run choice was given. Callers must handle null before unboxing.
         */
        public Boolean isDryRun() {
            return dryRun;
        }

        /**
         * Tri-state like dryRun: null, true or false.
         */
        public Boolean isCheckUpdated() {
            return checkUpdated;
        }
    }
}
