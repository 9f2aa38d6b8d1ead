/*
 * Deletes synchronizations in several steps. It cancels their scheduled jobs, removes the
 * configuration rows and deletes the remaining data through the Delete delegate under a SafeGuard
 * token. It then triggers activity-log cleaning and audits the deletion. The single-ID method
 * splits this into separate short transactions and uses ObjectHolder to carry the entity and the
 * audit event out of the lambdas. The batch method checks that each ID exists and is not running,
 * calls the single-ID method and collects the IDs that succeeded. A finally block then triggers
 * cleaning for them, even when a later ID throws.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.audit.events.sync.SyncDeletedEvent;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.service.audit.AuditService;
import com.lordeTia.service.logs.ActivityLogCleanerTrigger;
import com.lordeTia.service.synchronization.SynchronizationIsRunningException;
import com.lordeTia.service.synchronization.SynchronizationNotFoundException;
import com.lordeTia.service.synchronization.action.impl.delete.Delete;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DeleteAction extends AbstractAction<Void, DeleteSynchronizationActionContext, ActionResultVoid> {

    @Autowired
    private SynchronizationDao syncDao;
    @Autowired
    private AuditService auditService;
    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;
    @Autowired
    private ActivityLogCleanerTrigger activityLogCleanerTrigger;
    @Autowired
    private Delete deleteDelegate;
    @Autowired
    private SafeGuard safeGuard;

    @Override
    public ActionResultVoid execute(Long syncId, DeleteSynchronizationActionContext context) {
        Assert.notNull(syncId, "Synchronization ID must not be null");

        syncLogger.info(logger, "Deleting the synchronization. Delete mirror table and activity logs:  "
                + context.isDeleteAllRelatedData(), syncId);

        // Lambdas cannot assign local variables, so the holders carry the loaded entity and event
        // out of the transaction.
        final ObjectHolder<SynchronizationEntity> syncHolder = new ObjectHolder<>();
        final ObjectHolder<SyncDeletedEvent> syncDeletedEventHolder = new ObjectHolder<>();
        transactionalCallbackExecutor.runInTransaction(() -> {
            final SynchronizationEntity sync = synchronizationService.findSynchronization(syncId);
            syncHolder.setValue(sync);
            // The audit event is built while the entity is still fully present; it is only sent
            // after every delete step has finished.
            syncDeletedEventHolder.setValue(new SyncDeletedEvent(sync));
        });
        final SynchronizationEntity sync = syncHolder.getValue();

        schedulerService.deleteJobAndTriggers(sync);
        // Read before the configuration rows are removed; it is null when the synchronization has
        // no rotation group.
        final Long rotationGroupId = sync.getRotationGroup() != null ? sync.getRotationGroup().getId() : null;
        syncLogger.info(logger, "Deleting the sync from configuration DB.", syncId);
        transactionalCallbackExecutor.runInTransaction(() -> {
            // Removes the synchronization and the IDs of its object and all related objects from
            // the configuration database, in a transaction of its own.
            syncDao.removeAndKeepDetachedActivityLogsAndDataStorage(
                    sync.getEntityId(),
                    sync.getSnowObject().getEntityIdOfThisAndAllRelatedObjects(),
                    rotationGroupId
            );
        });
        // The delegate deletes the remaining data, which the context's deleteAllRelatedData flag
        // decides, under the SYNCHRONIZATION_DELETE guard token.
        safeGuard.with(syncHolder.getValue(), SafeGuardToken.SYNCHRONIZATION_DELETE).run(() -> {
            deleteDelegate.delete(syncHolder.getValue(), context);
        });

        // With the bulk flag set, the cleaning trigger is left to the caller. The batch method
        // does this once in its finally block, passing every ID that succeeded.
        if (!context.isBulkDelete()) {
            activityLogCleanerTrigger.triggerCleaningJobAfterSyncRemoval(syncId, context.isDeleteAllRelatedData());
        }

        // Sent only when every earlier step returned normally, so a failed delete leaves no audit
        // event.
        auditService.auditEvent(syncDeletedEventHolder.getValue());

        syncLogger.info(logger, "Synchronization deleted", syncId);
        return new ActionResultVoid();
    }

    @Override
    public Void execute(Collection<Long> ids, final DeleteSynchronizationActionContext context) {
        Assert.notNull(ids, "List of IDs must not be null");

        logger.info("Deleting synchronizations. Count={}.", ids.size());

        final List<Long> successfulIds = new ArrayList<>(ids.size());

        try {
            // One holder serves the whole loop; each iteration overwrites it in its read-only
            // transaction before reading it.
            final ObjectHolder<Boolean> isRunningHolder = new ObjectHolder<>(false);
            for (final Long id : ids) {
                syncLogger.info(logger, "Deleting a synchronization.", id);
                try {
                    transactionalCallbackExecutor.runInReadOnlyTransaction(() -> {
                        SynchronizationEntity sync = synchronizationService.findById(id);
                        isRunningHolder.setValue(schedulerService.isRunning(sync));
                    });
                } catch (SynchronizationNotFoundException e) {
                    // With ignoreMissing false, the exception ends the batch. The finally block
                    // still triggers cleaning for the IDs already deleted. When ignoreMissing is
                    // true, a missing ID is logged and left out of successfulIds.
                    if (!context.ignoreMissing()) {
                        throw e;
                    }
                    logger.info("Not deleting a synchronization entity with id={}. It does not exist.", id);
                    continue;
                }

                // A running synchronization aborts the entire batch rather than being skipped. IDs
                // deleted earlier in the loop stay deleted.
                if (isRunningHolder.getValue()) {
                    syncLogger.log(logger, "Cannot delete synchronization because it is running.", id);
                    throw new SynchronizationIsRunningException();
                }

                syncLogger.info(logger, "Deleting a synchronization: before execute.", id);

                execute(id, context);

                // Added only after execute returned, so the final cleaning trigger covers exactly
                // the fully deleted IDs.
                successfulIds.add(id);
                syncLogger.info(logger, "Deleted a synchronization.", id);
            }
        } finally {
            // Runs on success and on any exception, with an empty list when nothing was deleted.
            activityLogCleanerTrigger.triggerCleaningJobAfterSyncRemoval(successfulIds, context.isDeleteAllRelatedData());
        }
        return null;
    }

}
