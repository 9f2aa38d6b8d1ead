/*
 * Cancels synchronizations through the scheduler, either one by ID or in bulk. In bulk mode,
 * disabled and idle syncs are set aside in a CancelSynchronizationsResult instead of being
 * cancelled.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.action.SynchronizationActionContext;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Collection;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class CancelAction extends AbstractAction<CancelSynchronizationsResult, SynchronizationActionContext<CancelSynchronizationsResult>, ActionResultVoid> {

	@Override
	@Transactional
	public ActionResultVoid execute(Long syncId, SynchronizationActionContext context) {
		Assert.notNull(syncId, "Synchronization ID must not be null");
		syncLogger.log(logger, "Canceling synchronization", syncId);
		// Loads the sync and asks the scheduler to cancel it; this path makes no enabled or
		// running check.
		schedulerService.cancelSynchronization(synchronizationService.findSynchronization(syncId));
		syncLogger.log(logger, "Synchronization canceled", syncId);
		return new ActionResultVoid();
	}

	@Override
	@Transactional
	public CancelSynchronizationsResult execute(Collection<Long> syncIds, SynchronizationActionContext<CancelSynchronizationsResult> context) {
		logger.info("Cancelling synchronizations: {}.", StringUtilsExtension.join(syncIds, ", "));

		CancelSynchronizationsResult result = new CancelSynchronizationsResult();

		// Checks run in order: a disabled sync is reported as disabled even if it runs, and only
		// one that is running or waiting reaches the single-ID path. Example: IDs 1 (disabled), 2
		// (idle) and 3 (running) give disabledSyncIds [1] and notRunningSyncIds [2], and only 3 is
		// cancelled.
		for (Long id : syncIds) {
			SynchronizationEntity sync = synchronizationService.findById(id);

			if (!sync.isEnabled()) {
				result.getDisabledSyncIds().add(id);
				continue;
			}

			if (!schedulerService.isRunning(sync) && !schedulerService.isWaiting(sync)) {
				result.getNotRunningSyncIds().add(id);
				continue;
			}

			execute(id, context);
		}

		logger.info("Synchronizations cancelled.");

		return result;
	}

	public static SynchronizationActionContext<CancelSynchronizationsResult> getContext() {
		return new SynchronizationActionContext<> (CancelAction.class);
	}
}
