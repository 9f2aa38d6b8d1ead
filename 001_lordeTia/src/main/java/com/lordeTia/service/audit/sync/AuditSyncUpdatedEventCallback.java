/*
 * Runs a caller's work for one synchronization and, when auditing is enabled, loads that
 * synchronization with details before and after the work, recording both snapshots as a
 * sync-updated audit event. With auditing off, the work runs alone with no lookups.
 */
package com.lordeTia.service.audit.sync;

import com.lordeTia.domain.audit.events.sync.SyncUpdatedEvent;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.audit.AuditService;
import com.lordeTia.service.synchronization.SynchronizationService;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuditSyncUpdatedEventCallback {

    @Autowired
    private AuditService auditService;
    @Autowired
    private SynchronizationService synchronizationService;

    public <T> T run(Long syncId, Callable<T> callable) {
        if (!auditService.isEnabled()) {
            return doCall(callable);
        }
        SynchronizationEntity oldSync = synchronizationService.findSynchronizationWithDetails(syncId);
        T result = doCall(callable);
        SynchronizationEntity newSync = synchronizationService.findSynchronizationWithDetails(syncId);
        auditService.auditEvent(new SyncUpdatedEvent(oldSync, newSync));
        return result;
    }

    private <T> T doCall(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            // Checked and unchecked exceptions are rethrown wrapped, so a failed callable skips
            // the after-snapshot and no audit event is recorded.
            throw new RuntimeException(e);
        }
    }
}
