package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

import org.jspecify.annotations.NonNull;

/**
 * Info about synchronization used in exceptions - sync id and name
 * @param id Sync id
 * @param name Sync name
 */
public record SyncInfo(Long id, String name) {

    /**
     * Copies the id and name at call time, so later renames of the entity are not reflected.
     */
    public static SyncInfo from(SynchronizationEntity synchronizationEntity) {
       return new SyncInfo(synchronizationEntity.getId(), synchronizationEntity.getName());
    }

    @Override
    public @NonNull String toString() {
        // For example, id 5 and name "Orders" give "[SyncId=5], [SyncName=Orders]"; null fields
        // print as "null".
        return "[SyncId=" + id + "], [SyncName=" + name + "]";
    }
}
