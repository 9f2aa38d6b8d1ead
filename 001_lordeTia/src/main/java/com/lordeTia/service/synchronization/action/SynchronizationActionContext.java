/*
 * Carries the options for running a synchronization action as final fields fixed at construction.
 * The single-argument constructor fills in defaults, the config constructor copies each value from
 * SynchronizationActionService.Config, and both delegate to the full constructor, which stores
 * every argument unchanged. Getters only return the stored values.
 */
package com.lordeTia.service.synchronization.action;

import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;

import jakarta.annotation.Nullable;

import java.util.Set;

public class SynchronizationActionContext<R> {

    private final Class<?> actionClass;

    private final boolean runNowInNewThread;

    private final SchedulerPriority schedulerPriority;

    private final String encodedQuery;

    private final AutoSchemaUpdate autoSchemaUpdate;

    private final DeleteType deleteType;

    private final UseTmpTablesOption cleanAndSyncToTmpTable;

    private final LoadExecutionType executionType;

    private final Integer syncFromOffset;

    private final Set<Workflow> allowedWorkflows;

    public SynchronizationActionContext(Class<?> actionClass) {
        // Defaults: no new thread; no priority, query, schema update, delete type or temp-table
        // option; CLEAN_AND_SYNCHRONIZE execution; offset 0; and all workflows without archive.
        this(actionClass, false, null, null, null, null, null, LoadExecutionType.CLEAN_AND_SYNCHRONIZE, 0, Workflow.allWithoutArchive());
    }

    /**
     * The config must be non-null. Its values pass through as they are, so a config returning null
     * for execution type or offset yields null here, even though the short constructor sets both.
     */
    public SynchronizationActionContext(Class<?> actionClass, SynchronizationActionService.Config config) {
        this(
            actionClass,
            config.isRunNowInNewThread(),
            config.getSchedulerPriority(),
            config.getEncodedQuery(),
            config.getAutoSchemaUpdate(),
            config.getDeleteType(),
            config.getCleanAndSyncToTmpTable(),
            config.getExecutionType(),
            config.getSyncFromOffset(),
                config.getAllowedWorkflows()
        );
    }

    /**
     * Nothing is checked or copied; the workflow set is kept by reference, so later changes to the
     * passed set show through getAllowedWorkflows.
     */
    public SynchronizationActionContext(Class<?> actionClass, boolean runNowInNewThread, SchedulerPriority schedulerPriority, String encodedQuery, AutoSchemaUpdate autoSchemaUpdate, DeleteType deleteType, UseTmpTablesOption cleanAndSyncToTmpTable, LoadExecutionType executionType, Integer syncFromOffset, Set<Workflow> allowedWorkflows) {
        this.actionClass = actionClass;
        this.runNowInNewThread = runNowInNewThread;
        this.schedulerPriority = schedulerPriority;
        this.encodedQuery = encodedQuery;
        this.autoSchemaUpdate = autoSchemaUpdate;
        this.deleteType = deleteType;
        this.cleanAndSyncToTmpTable = cleanAndSyncToTmpTable;
        this.executionType = executionType;
        this.syncFromOffset = syncFromOffset;
        this.allowedWorkflows = allowedWorkflows;
    }

    public Class<?> getActionClass() {
        return actionClass;
    }

    /**
     * This is a primitive flag, so unlike the other options it is never null; it is false when
     * built by the single-argument constructor.
     */
    public boolean isRunNowInNewThread() {
        return runNowInNewThread;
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

    @Nullable
    public LoadExecutionType getExecutionType() {
        return executionType;
    }

    @Nullable
    public Integer getSyncFromOffset() {
        return syncFromOffset;
    }

    public Set<Workflow> getAllowedWorkflows() {
        return allowedWorkflows;
    }
}
