package com.lordeTia.web.api.dto;

/**
 * Request to create a synchronization; the new synchronization is under sync.
 */
public class SynchronizationCreateRequestDto {
    private NewSynchronizationDto sync;

    public SynchronizationCreateRequestDto() {
    }

    public SynchronizationCreateRequestDto(NewSynchronizationDto sync) {
        this.sync = sync;
    }

    public NewSynchronizationDto getSync() {
        return sync;
    }

    public void setSync(NewSynchronizationDto sync) {
        this.sync = sync;
    }
}
