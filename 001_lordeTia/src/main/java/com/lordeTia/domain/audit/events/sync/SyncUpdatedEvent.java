/*
 * Audit event for an edited sync that keeps both versions; getData outputs only the fields that
 * differ between them. The id and name passed to the parent come from the old version, while the
 * JSON's id and name come from the new one.
 */
package com.lordeTia.domain.audit.events.sync;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

public class SyncUpdatedEvent extends SyncEvent {

    private final SynchronizationEntity oldSync;
    private final SynchronizationEntity newSync;

    public SyncUpdatedEvent(SynchronizationEntity oldSync, SynchronizationEntity newSync) {
        super(oldSync.getEntityId(), oldSync.getName());
        this.oldSync = oldSync;
        this.newSync = newSync;
    }

    @Override
    public String getData() {
        return getChangesOfSyncAsJson(oldSync, newSync);
    }

}
