/*
 * Audit event for a successful sync run, carrying the sync id and name. getData emits both as
 * labelled pairs, and toString gives for example [syncId="7", syncName="orders"] Success.
 */
package com.lordeTia.domain.audit.events.sync;

import com.lordeTia.domain.audit.AuditEvent;

public class SyncSuccessAuditEvent extends AuditEvent {

    private final Long syncId;
    private final String syncName;

    public SyncSuccessAuditEvent(Long syncId, String syncName) {
        this.syncId = syncId;
        this.syncName = syncName;
    }

    public Long getSyncId() {
        return syncId;
    }

    public String getSyncName() {
        return syncName;
    }

    @Override
    public String getData() {
        return getData("syncId", syncId, "syncName", syncName).toString();
    }

    @Override
    public String toString() {
        return String.format("[syncId=\"%d\", syncName=\"%s\"] Success.", syncId, syncName);
    }
}
