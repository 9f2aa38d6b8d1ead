package com.lordeTia.web.api.dto;

import com.lordeTia.service.synchronization.action.impl.CancelSynchronizationsResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of a bulk stop: the ids that were not cancelled, because they were not running or
 * were disabled. Both lists are empty, never null, when none was skipped.
 */
public class SynchronizationBulkActionPostResponseForCancelSynchronizeDto {
    private List<Long> notRunningSyncIds = new ArrayList<>();
    private List<Long> disabledSyncIds = new ArrayList<>();

    public static SynchronizationBulkActionPostResponseForCancelSynchronizeDto fromCancelSynchronizationsResult(CancelSynchronizationsResult result) {
        SynchronizationBulkActionPostResponseForCancelSynchronizeDto dto = new SynchronizationBulkActionPostResponseForCancelSynchronizeDto();
        dto.setNotRunningSyncIds(SynchronizationBulkActionPostResponseForSynchronizeDto.nonNull(result.getNotRunningSyncIds()));
        dto.setDisabledSyncIds(SynchronizationBulkActionPostResponseForSynchronizeDto.nonNull(result.getDisabledSyncIds()));
        return dto;
    }

    public List<Long> getNotRunningSyncIds() {
        return notRunningSyncIds;
    }

    public void setNotRunningSyncIds(List<Long> notRunningSyncIds) {
        this.notRunningSyncIds = notRunningSyncIds;
    }

    public List<Long> getDisabledSyncIds() {
        return disabledSyncIds;
    }

    public void setDisabledSyncIds(List<Long> disabledSyncIds) {
        this.disabledSyncIds = disabledSyncIds;
    }
}
