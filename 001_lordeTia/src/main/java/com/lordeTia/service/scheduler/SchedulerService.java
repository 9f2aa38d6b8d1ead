/*
 * Declares the scheduling operations for synchronizations: scheduling, running each kind of load,
 * resuming, cancelling, deleting jobs and triggers, status checks, form setup and schedule
 * preview. Spring Security `@PreAuthorize` role expressions guard most methods, and the required
 * role differs by operation. `deleteJob(String)` carries no annotation. The nested config classes
 * are immutable holders of per-run options. The run methods take them:
 * `IncrementalSchedulerConfig` for incremental runs, `FullLoadSchedulerConfig` for display-value,
 * consistency-check and clean-and-sync runs, and `DiffSyncSchedulerConfig` for differential runs.
 * `PlannedExecution` is the element type returned by `computeSchedule`.
 */
package com.lordeTia.service.scheduler;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.synchronization.form.SchedulerForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.security.access.prepost.PreAuthorize;

public interface SchedulerService {
    /**
     * Scheduling is allowed to a caller holding any one of the four execute roles, or the manage
     * role on its own.
     */
    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void scheduleSynchronization(SynchronizationEntity synchronization);

    /**
     * Incremental runs accept either the incremental or the sync-from execute role; this overload
     * passes no config.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void runIncrementalSynchronization(SynchronizationEntity synchronization, String startedBy);

    /**
     * Same checks as the overload above, with an `IncrementalSchedulerConfig` carrying the
     * sync-from choice and the shared options.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void runIncrementalSynchronization(SynchronizationEntity synchronization, String startedBy, IncrementalSchedulerConfig config);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void runDisplayValueSync(SynchronizationEntity synchronization, String startedBy);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void runDisplayValueSync(SynchronizationEntity synchronization, String startedBy, FullLoadSchedulerConfig config);

    /**
     * The consistency check is guarded by the incremental execute role, not by a role of its own,
     * and takes the full-load config type.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL')")
    void runConsistencyCheck(SynchronizationEntity synchronization, String startedBy, FullLoadSchedulerConfig config);

    /**
     * Clean-and-sync requires its own execute role and takes a `FullLoadSchedulerConfig`, which
     * adds the execution type and the sync-from offset.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC')")
    void runCleanAndSynchronize(SynchronizationEntity synchronization, String startedBy, FullLoadSchedulerConfig config);

    /**
     * Differential runs require the diff execute role; the overload below adds a
     * `DiffSyncSchedulerConfig` with the dry-run and check-updated flags.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF')")
    void runDifferentialSynchronization(SynchronizationEntity synchronization, String startedBy);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF')")
    void runDifferentialSynchronization(SynchronizationEntity synchronization, String startedBy, DiffSyncSchedulerConfig config);

    /**
     * Resuming accepts any of the four execute roles but, unlike `scheduleSynchronization`, not
     * the manage role alone.
     */
    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void resumeTheLastSync(SynchronizationEntity synchronization, String startedBy);

    /**
     * Scheduling and deleting jobs and triggers are limited to the manage role.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void scheduleFullSynchronization(SynchronizationEntity synchronization);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void deleteJobAndTriggers(SynchronizationEntity synchronization);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void forceDeleteJobAndTriggers(SynchronizationEntity synchronization);

    void deleteJob(String id);

    /**
     * Cancelling accepts any of the four execute roles, but not the manage role alone.
     */
    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void cancelSynchronization(SynchronizationEntity synchronization);

    /**
     * There are two lookups, one by database id and one by entity; both need only the read role.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ')")
    boolean isRunning(Long id);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ')")
    boolean isRunning(SynchronizationEntity synchronization);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ')")
    boolean isWaiting(SynchronizationEntity synchronization);

    /**
     * This overload applies one `SchedulersForm` to a whole collection of synchronization ids; the
     * next one applies it to a single entity.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void configureScheduler(Collection<Long> synchronizationId, SchedulersForm form);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void configureScheduler(SynchronizationEntity synchronization, SchedulersForm form);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    SchedulerForm setUpSchedulerForm(Long synchronizationId);

    /**
     * Returns a list of forms, where `setUpSchedulerForm` returns a single form.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    List<SchedulerForm> setUpCleanAndSynchronizeSchedulerForm(Long synchronizationId);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ')")
    SchedulerPriority getSchedulerPriority(Long synchronizationId);

    /**
     * Repair operations need a separate role from the manage role. The overload below also takes a
     * `Consumer` of `SynchronizationEntity`.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_REPAIR_SCHEDULER')")
    void clearSchedulerAndRescheduleAllSynchronizations();

    @PreAuthorize("hasRole('ROLE_PERMISSION_REPAIR_SCHEDULER')")
    void clearSchedulerAndRescheduleAllSynchronizations(Consumer<SynchronizationEntity> afterSyncRescheduled);

    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void pokeSchedulerThread();

    /**
     * Previews planned executions from the given date; the result is an immutable Guava list.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ')")
    ImmutableList<PlannedExecution> computeSchedule(SynchronizationEntity sync, Date from, int limit);

    /**
     * The result is three-valued, so callers must handle an empty `Optional` as well as true and
     * false.
     */
    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    Optional<Boolean> triggersHaveSchedulerId(SynchronizationEntity synchronization);

    /**
     * One entry of a computed schedule: a string value and a scheduler id that may be absent.
     */
    record PlannedExecution(String val, Optional<Long> schedulerId) {}

    /**
     * Holds the options shared by every run kind. The fields are final with no setters, so a
     * config never changes after construction.
     */
    class SchedulerConfig {
        /**
         * A primitive, so unlike every other option it can never be null and always has a value.
         */
        private final boolean runWithHighestPriority;
        private final SchedulerPriority schedulerPriority;
        private final String encodedQuery;
        private final AutoSchemaUpdate autoSchemaUpdate;
        private final DeleteType deleteType;
        private final UseTmpTablesOption cleanAndSyncToTmpTable;

        /**
         * Stores each argument as given, with no validation or defensive copy; every argument but
         * the boolean may be null.
         */
        public SchedulerConfig(boolean runWithHighestPriority,
                               SchedulerPriority schedulerPriority,
                               String encodedQuery,
                               AutoSchemaUpdate autoSchemaUpdate,
                               DeleteType deleteType,
                               UseTmpTablesOption cleanAndSyncToTmpTable) {
            this.runWithHighestPriority = runWithHighestPriority;
            this.schedulerPriority = schedulerPriority;
            this.encodedQuery = encodedQuery;
            this.autoSchemaUpdate = autoSchemaUpdate;
            this.deleteType = deleteType;
            this.cleanAndSyncToTmpTable = cleanAndSyncToTmpTable;
        }

        public boolean isRunWithHighestPriority() {
            return runWithHighestPriority;
        }

        @Nullable
        public SchedulerPriority getSchedulerPriority() {
            return schedulerPriority;
        }

        @Nullable
        public String getEncodedQuery() {
            return encodedQuery;
        }

        @Nullable
        public AutoSchemaUpdate getAutoSchemaUpdate() {
            return autoSchemaUpdate;
        }

        @Nullable
        public DeleteType getDeleteType() {
            return deleteType;
        }

        @Nullable
        public UseTmpTablesOption getCleanAndSyncToTmpTable() {
            return cleanAndSyncToTmpTable;
        }
    }

    /**
     * The config type taken by `runDisplayValueSync`, `runConsistencyCheck` and
     * `runCleanAndSynchronize`.
     */
    class FullLoadSchedulerConfig extends SchedulerConfig {
        private final LoadExecutionType executionType;
        /**
         * A boxed `Integer`, so "no offset" is null rather than 0.
         */
        private final Integer syncFromOffset;

        public FullLoadSchedulerConfig(boolean runWithHighestPriority,
                                       SchedulerPriority schedulerPriority,
                                       String encodedQuery,
                                       AutoSchemaUpdate autoSchemaUpdate,
                                       DeleteType deleteType,
                                       UseTmpTablesOption cleanAndSyncToTmpTable,
                                       LoadExecutionType executionType,
                                       Integer syncFromOffset) {
            // The shared options pass to the superclass in the same order as this constructor's
            // first six parameters; the two subclass-only values come last.
            super(runWithHighestPriority, schedulerPriority, encodedQuery, autoSchemaUpdate, deleteType, cleanAndSyncToTmpTable);
            this.executionType = executionType;
            this.syncFromOffset = syncFromOffset;
        }

        @Nullable
        public LoadExecutionType getExecutionType() {
            return executionType;
        }

        @Nullable
        public Integer getSyncFromOffset() {
            return syncFromOffset;
        }
    }

    /**
     * Adds the incremental sync-from choice and a check-updated flag to the shared options.
     */
    class IncrementalSchedulerConfig extends SchedulerConfig {
        private final SyncFromType syncFromType;
        private final Date syncFromDateTime;
        private final Boolean checkUpdated;

        /**
         * The parameter order differs from the superclass: `syncFromType` and `syncFromDateTime`
         * sit between `encodedQuery` and `autoSchemaUpdate`, and `checkUpdated` follows
         * `deleteType`, so positional callers must match this order.
         */
        public IncrementalSchedulerConfig(boolean runWithHighestPriority,
                                          SchedulerPriority schedulerPriority,
                                          String encodedQuery,
                                          SyncFromType syncFromType,
                                          Date syncFromDateTime,
                                          AutoSchemaUpdate autoSchemaUpdate,
                                          DeleteType deleteType,
                                          Boolean checkUpdated,
                                          UseTmpTablesOption cleanAndSyncToTmpTable) {
            super(runWithHighestPriority, schedulerPriority, encodedQuery, autoSchemaUpdate, deleteType, cleanAndSyncToTmpTable);
            this.syncFromType = syncFromType;
            this.syncFromDateTime = syncFromDateTime;
            this.checkUpdated = checkUpdated;
        }

        public Date getSyncFromDateTime() {
            return syncFromDateTime;
        }

        public SyncFromType getSyncFromType() {
            return syncFromType;
        }

        /**
         * Returns a boxed `Boolean`; using it directly in an `if` unboxes it and throws
         * `NullPointerException` when it is null.
         */
        public Boolean isCheckUpdated() {
            return checkUpdated;
        }

        /**
         * The three values a caller can choose for `syncFromType`.
         */
        public enum SyncFromType {
            LAST_SUCCESSFUL,
            SELECTED_DATE_TIME,
            BEGINNING
        }
    }

    /**
     * Adds dry-run and check-updated flags to the shared options; the config type for
     * `runDifferentialSynchronization`.
     */
    class DiffSyncSchedulerConfig extends SchedulerConfig {
        private final Boolean dryRun;
        private final Boolean checkUpdated;

        /**
         * The two flags sit between `deleteType` and `cleanAndSyncToTmpTable` in the parameter
         * list, not at the end as in the full-load config.
         */
        public DiffSyncSchedulerConfig(boolean runWithHighestPriority,
                                       SchedulerPriority schedulerPriority,
                                       String encodedQuery,
                                       AutoSchemaUpdate autoSchemaUpdate,
                                       DeleteType deleteType,
                                       Boolean dryRun,
                                       Boolean checkUpdated,
                                       UseTmpTablesOption cleanAndSyncToTmpTable) {
            super(runWithHighestPriority, schedulerPriority, encodedQuery, autoSchemaUpdate, deleteType, cleanAndSyncToTmpTable);
            this.dryRun = dryRun;
            this.checkUpdated = checkUpdated;
        }

        /**
         * Both flags are boxed and may be null, so callers must check for null before unboxing.
         */
        public Boolean isDryRun() {
            return dryRun;
        }

        public Boolean isCheckUpdated() {
            return checkUpdated;
        }
    }
}
