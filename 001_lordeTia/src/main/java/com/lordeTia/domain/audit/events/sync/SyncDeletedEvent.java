/*
 * Audit event for a removed sync; the JSON is built once in the constructor, so it keeps the
 * entity's state as of construction.
 */
package com.lordeTia.domain.audit.events.sync;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

public class SyncDeletedEvent extends SyncEvent {

    private final String data;

    public SyncDeletedEvent(SynchronizationEntity sync) {
        super(sync.getEntityId(), sync.getName());
        this.data = getSyncAsJson(sync);
    }

    @Override
    public String getData() {
        return data;
    }

}
