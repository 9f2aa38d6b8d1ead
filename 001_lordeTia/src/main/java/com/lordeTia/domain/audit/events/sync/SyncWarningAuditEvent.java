/*
 * Audit event for a sync run that finished with a warning, carrying the sync id, the sync name and
 * a message, with the optional error code handed to the AuditEvent constructor. getData emits id,
 * name and message as labelled pairs. toString gives for example [syncId="7", syncName="orders"]
 * Warning. slow query.
 */
package com.lordeTia.domain.audit.events.sync;

import com.lordeTia.domain.audit.AuditEvent;
import com.lordeTia.service.mirror.errors.ErrorCode;

import java.util.Optional;

public class SyncWarningAuditEvent extends AuditEvent {

    private final Long syncId;
    private final String syncName;
    private final String message;

    public SyncWarningAuditEvent(Long syncId, String syncName, Optional<ErrorCode> errorCode, String message) {
        super(errorCode);
        this.syncId = syncId;
        this.syncName = syncName;
        this.message = message;
    }

    public Long getSyncId() {
        return syncId;
    }

    public String getSyncName() {
        return syncName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String getData() {
        return getData("syncId", syncId, "syncName", syncName, "message", message).toString();
    }

    @Override
    public String toString() {
        return String.format("[syncId=\"%d\", syncName=\"%s\"] Warning. %s", syncId, syncName, message);
    }
}
