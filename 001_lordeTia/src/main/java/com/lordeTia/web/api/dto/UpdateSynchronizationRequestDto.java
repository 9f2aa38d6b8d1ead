package com.lordeTia.web.api.dto;

/**
 * Request to update a synchronization; the synchronization, with its id, is under sync.
 */
public class UpdateSynchronizationRequestDto {
    private ExistingSynchronizationDto sync;

    public ExistingSynchronizationDto getSync() {
        return sync;
    }

    public void setSync(ExistingSynchronizationDto sync) {
        this.sync = sync;
    }
}
