/*
 * Pairs a synchronization after an update with a flag telling whether the update cleared its
 * mirror table. They are written under sync and syncTableCleared.
 */
package com.lordeTia.web.api.dto;

/**
 * The updated synchronization under sync, and whether the update cleared its mirror table.
 */
public class SynchronizationUpdateResponseDto {
    private ExistingSynchronizationDto sync;
    /**
     * A primitive boolean, so an object built through the no-argument constructor reports false
     * rather than null.
     */
    private boolean syncTableCleared;

    public SynchronizationUpdateResponseDto() {}

    public SynchronizationUpdateResponseDto(ExistingSynchronizationDto sync, boolean syncTableCleared) {
        this.sync = sync;
        this.syncTableCleared = syncTableCleared;
    }

    public ExistingSynchronizationDto getSync() {
        return sync;
    }

    public void setSync(ExistingSynchronizationDto sync) {
        this.sync = sync;
    }

    public boolean isSyncTableCleared() {
        return syncTableCleared;
    }

    public void setSyncTableCleared(boolean syncTableCleared) {
        this.syncTableCleared = syncTableCleared;
    }
}
