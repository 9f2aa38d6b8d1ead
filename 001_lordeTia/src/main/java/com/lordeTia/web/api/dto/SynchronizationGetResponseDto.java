package com.lordeTia.web.api.dto;

/**
 * A synchronization under sync, with the status of its last run under status.
 */
public class SynchronizationGetResponseDto {
    private ExistingSynchronizationDto sync;
    private SynchronizationStatusDto status;

    public ExistingSynchronizationDto getSync() {
        return sync;
    }

    public void setSync(ExistingSynchronizationDto sync) {
        this.sync = sync;
    }

    public SynchronizationStatusDto getStatus() {
        return status;
    }

    public void setStatus(SynchronizationStatusDto status) {
        this.status = status;
    }
}
