/*
 * Builds the response of a bulk differential synchronization, listing the skipped sync ids under
 * five reasons: already running, disabled, full-load view, backup and cloud. fromDiffSyncResult
 * passes each list through the nonNull helper of the synchronize response dto, so a null list in
 * the result becomes an empty one. The field initializers give the same empty defaults to an
 * object built through the implicit constructor.
 */
package com.lordeTia.web.api.dto;

import com.lordeTia.service.synchronization.action.impl.DifferentialSynchronizationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of a bulk differential synchronization: the ids that were not started, by reason.
 * Every list is empty, never null, when no sync was skipped for that reason.
 */
public class SynchronizationBulkActionPostResponseForDiffSyncDto {
    /**
     * Starts empty so a dto built without the factory writes [] for each reason. A setter given
     * null still stores null.
     */
    private List<Long> alreadyRunningSyncIds = new ArrayList<>();
    private List<Long> disabledSyncIds = new ArrayList<>();
    private List<Long> fullLoadViewIds = new ArrayList<>();
    private List<Long> backupIds = new ArrayList<>();
    private List<Long> cloudIds = new ArrayList<>();

    /**
     * Each list is taken over by reference, not copied, so the dto and the result share it. A
     * result whose getCloudIds() returns null yields an empty cloudIds list, while the other four
     * lists are kept as they are.
     */
    public static SynchronizationBulkActionPostResponseForDiffSyncDto fromDiffSyncResult(DifferentialSynchronizationResult result) {
        SynchronizationBulkActionPostResponseForDiffSyncDto dto = new SynchronizationBulkActionPostResponseForDiffSyncDto();
        dto.setAlreadyRunningSyncIds(SynchronizationBulkActionPostResponseForSynchronizeDto.nonNull(result.getAlreadyRunningSyncIds()));
        dto.setDisabledSyncIds(SynchronizationBulkActionPostResponseForSynchronizeDto.nonNull(result.getDisabledSyncIds()));
        dto.setFullLoadViewIds(SynchronizationBulkActionPostResponseForSynchronizeDto.nonNull(result.getFullLoadViewIds()));
        dto.setBackupIds(SynchronizationBulkActionPostResponseForSynchronizeDto.nonNull(result.getBackupIds()));
        dto.setCloudIds(SynchronizationBulkActionPostResponseForSynchronizeDto.nonNull(result.getCloudIds()));
        return dto;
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

    public List<Long> getFullLoadViewIds() {
        return fullLoadViewIds;
    }

    public void setFullLoadViewIds(List<Long> fullLoadViewIds) {
        this.fullLoadViewIds = fullLoadViewIds;
    }

    public List<Long> getBackupIds() {
        return backupIds;
    }

    public void setBackupIds(List<Long> backupIds) {
        this.backupIds = backupIds;
    }

    public List<Long> getCloudIds() {
        return cloudIds;
    }

    public void setCloudIds(List<Long> cloudIds) {
        this.cloudIds = cloudIds;
    }
}
