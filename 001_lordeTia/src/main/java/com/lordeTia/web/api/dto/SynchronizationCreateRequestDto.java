package com.lordeTia.web.api.dto;

/**
 * Request to create a synchronization; the new synchronization is under sync.
 */
public class SynchronizationCreateRequestDto {
    private NewSynchronizationDto sync;

    public NewSynchronizationDto getSync() {
        return sync;
    }

    public void setSync(NewSynchronizationDto sync) {
        this.sync = sync;
    }
}
