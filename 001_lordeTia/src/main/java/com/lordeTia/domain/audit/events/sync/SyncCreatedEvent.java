/*
 * Audit event for a new sync; getData serializes the held entity to JSON on every call, so the
 * output shows the entity as it is at that moment.
 */
package com.lordeTia.domain.audit.events.sync;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

public class SyncCreatedEvent extends SyncEvent {

    private final SynchronizationEntity sync;

    public SyncCreatedEvent(SynchronizationEntity sync) {
        super(sync.getEntityId(), sync.getName());
        this.sync = sync;
    }

    @Override
    public String getData() {
        return getSyncAsJson(sync);
    }

}
