/*
 * Builds one response shape for the bulk actions that start synchronizations, listing the skipped
 * ids by reason. The run, sync-from, display-values and consistency-check factories all go through
 * fromBulkResult, which fills only the already-running and disabled lists. The resume factory adds
 * the non-resumable ids on top of those. The clean-and-sync factory reads its result's accessors
 * directly. nonNull is package-private, so the cancel and diff-sync response dtos reuse it.
 */
package com.lordeTia.web.api.dto;

import com.lordeTia.service.synchronization.action.impl.AbstractBulkResult;
import com.lordeTia.service.synchronization.action.impl.CleanAndSynchronizeResult;
import com.lordeTia.service.synchronization.action.impl.ResumeLastsSyncResult;
import com.lordeTia.service.synchronization.action.impl.RunSynchronizationsResult;
import com.lordeTia.service.synchronization.action.impl.SyncFromResult;
import com.lordeTia.service.synchronization.action.impl.consistencycheck.ConsistencyCheckResult;
import com.lordeTia.service.synchronization.action.impl.displayvalues.SyncDisplayValuesResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of a bulk action that starts synchronizations: the ids that were not started, by
 * reason. Every list is empty, never null, when no sync was skipped for that reason.
 */
public class SynchronizationBulkActionPostResponseForSynchronizeDto {
    /**
     * Starts empty so any list a factory does not set, such as workflowIgnoredSyncIds for a run
     * result, is written as [] rather than null.
     */
    private List<Long> alreadyRunningSyncIds = new ArrayList<>();
    private List<Long> disabledSyncIds = new ArrayList<>();
    private List<Long> nonResumeSyncIds = new ArrayList<>();
    private List<Long> workflowIgnoredSyncIds = new ArrayList<>();

    /**
     * The four typed factories differ only in the result class they accept. Each yields the two
     * common lists, and nonResumeSyncIds and workflowIgnoredSyncIds stay empty.
     */
    public static SynchronizationBulkActionPostResponseForSynchronizeDto fromRunSynchronizationsResult(RunSynchronizationsResult result) {
        return fromBulkResult(result);
    }

    public static SynchronizationBulkActionPostResponseForSynchronizeDto fromSyncFromResult(SyncFromResult result) {
        return fromBulkResult(result);
    }

    public static SynchronizationBulkActionPostResponseForSynchronizeDto fromSyncDisplayValuesResult(SyncDisplayValuesResult result) {
        return fromBulkResult(result);
    }

    public static SynchronizationBulkActionPostResponseForSynchronizeDto fromConsistencyCheckResult(ConsistencyCheckResult result) {
        return fromBulkResult(result);
    }

    /**
     * Starts from the two common lists and then adds the ids that were not resumed, turning a null
     * list into an empty one.
     */
    public static SynchronizationBulkActionPostResponseForSynchronizeDto fromResumeLastsSyncResult(ResumeLastsSyncResult result) {
        SynchronizationBulkActionPostResponseForSynchronizeDto dto = fromBulkResult(result);
        dto.setNonResumeSyncIds(nonNull(result.getNonResumeSyncIds()));
        return dto;
    }

    /**
     * These lists go in without nonNull, so a null returned by the result's accessor reaches the
     * response as null rather than []. nonResumeSyncIds stays empty here.
     */
    public static SynchronizationBulkActionPostResponseForSynchronizeDto fromCleanAndSyncResult(CleanAndSynchronizeResult result) {
        SynchronizationBulkActionPostResponseForSynchronizeDto dto = new SynchronizationBulkActionPostResponseForSynchronizeDto();
        dto.setAlreadyRunningSyncIds(result.alreadyRunningSyncIds());
        dto.setDisabledSyncIds(result.disabledSyncIds());
        dto.setWorkflowIgnoredSyncIds(result.workflowsIgnoredSyncIds());
        return dto;
    }

    /**
     * Reads only the two lists that every AbstractBulkResult exposes.
     */
    private static SynchronizationBulkActionPostResponseForSynchronizeDto fromBulkResult(AbstractBulkResult result) {
        SynchronizationBulkActionPostResponseForSynchronizeDto dto = new SynchronizationBulkActionPostResponseForSynchronizeDto();
        dto.setAlreadyRunningSyncIds(nonNull(result.getAlreadyRunningSyncIds()));
        dto.setDisabledSyncIds(nonNull(result.getDisabledSyncIds()));
        return dto;
    }

    /**
     * Returns the given list itself, not a copy, when it is present; otherwise it returns a new
     * empty ArrayList.
     */
    static List<Long> nonNull(List<Long> ids) {
        return ids != null ? ids : new ArrayList<>();
    }

    public List<Long> getAlreadyRunningSyncIds() {
        return alreadyRunningSyncIds;
    }

    public void setAlreadyRunningSyncIds(List<Long> alreadyRunningSyncIds) {
        this.alreadyRunningSyncIds = alreadyRunningSyncIds;
    }

    public List<Long> getDisabledSyncIds() {
        return disabledSyncIds;
    }

    public void setDisabledSyncIds(List<Long> disabledSyncIds) {
        this.disabledSyncIds = disabledSyncIds;
    }

    public List<Long> getNonResumeSyncIds() {
        return nonResumeSyncIds;
    }

    public void setNonResumeSyncIds(List<Long> nonResumeSyncIds) {
        this.nonResumeSyncIds = nonResumeSyncIds;
    }

    public List<Long> getWorkflowIgnoredSyncIds() {
        return workflowIgnoredSyncIds;
    }

    public void setWorkflowIgnoredSyncIds(List<Long> workflowIgnoredSyncIds) {
        this.workflowIgnoredSyncIds = workflowIgnoredSyncIds;
    }
}
