/*
 * Enables a synchronization, saves it and hands it to the scheduler, for one ID or for each ID in
 * a collection.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.action.SynchronizationActionContext;

import java.util.Collection;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class ActivateAction extends AbstractAction<Void, SynchronizationActionContext<Void>, ActionResultVoid> {

	@Override
	@Transactional
	public ActionResultVoid execute(Long syncId, SynchronizationActionContext<Void> context) {
		Assert.notNull(syncId, "Synchronization ID must not be null");

		syncLogger.log(logger, "Activating synchronization", syncId);

		SynchronizationEntity sync = synchronizationService.findSynchronization(syncId);
		// The enabled flag and the updated-on stamp are stored before scheduleSynchronization is
		// called.
		sync.setEnabled(true);
		
		synchronizationService.persistAndFillInUpdatedOn(sync);
		
		schedulerService.scheduleSynchronization(sync);

		syncLogger.log(logger, "Synchronization activated", syncId);
		return new ActionResultVoid();
	}

	/**
	 * Runs the single-ID path for each ID inside this method's transaction. A null ID makes Assert
	 * throw, which stops the loop. The result is always null because the result type is Void.
	 */
	@Override
	@Transactional
	public Void execute(Collection<Long> syncIds, SynchronizationActionContext<Void> context) {
		for (Long syncId : syncIds) {
			execute(syncId, context);
		}
		
		return null;
	}

	/**
	 * Builds a context that names this action class and carries no payload.
	 */
	public static SynchronizationActionContext<Void> getContext() {
		return new SynchronizationActionContext<> (ActivateAction.class);
	}
}
