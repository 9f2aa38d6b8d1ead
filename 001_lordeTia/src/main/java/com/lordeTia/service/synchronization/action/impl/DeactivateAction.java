/*
 * Deactivates synchronizations by removing their scheduler jobs and triggers, then saving them as
 * disabled. The batch method runs the single-ID method once per ID, each in its own transaction.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.action.SynchronizationActionContext;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class DeactivateAction extends AbstractAction<Void, SynchronizationActionContext<Void>, ActionResultVoid> {

    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;

    /**
     * Builds an empty context bound to this action class.
     */
    public static SynchronizationActionContext<Void> getContext() {
        return new SynchronizationActionContext<>(DeactivateAction.class);
    }

    @Override
    @Transactional
    public ActionResultVoid execute(Long syncId, SynchronizationActionContext context) {
        Assert.notNull(syncId, "Synchronization ID must not be null");

        syncLogger.log(logger, "Deactivating synchronization", syncId);

        final SynchronizationEntity sync = synchronizationService.findSynchronization(syncId);
        schedulerService.deleteJobAndTriggers(sync);
        sync.setEnabled(false);
        synchronizationService.persistAndFillInUpdatedOn(sync);

        syncLogger.log(logger, "Synchronization deactivated", syncId);

        return new ActionResultVoid();
    }

    @Override
    public Void execute(Collection<Long> syncIds, SynchronizationActionContext<Void> context) {
        // Each ID gets its own transaction. An exception from one ID stops forEach, so the IDs
        // after it are not processed.
        syncIds.forEach(syncId -> transactionalCallbackExecutor.runInTransaction(() -> {
            execute(syncId, context);
        }));
        // The result type is Void, so null is the only possible return value.
        return null;
    }

}
