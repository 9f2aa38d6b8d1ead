/*
 * Applies a caller-supplied action to each loaded synchronization that is neither running nor
 * disabled. Skipped IDs are recorded in the caller's result object, which is returned filled.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.scheduler.SchedulerService;

import java.util.Collection;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class BulkScheduleActionExecutor {

	private final SynchronizationDao syncDao;
	private final SchedulerService schedulerService;

	public BulkScheduleActionExecutor(SynchronizationDao syncDao, SchedulerService schedulerService) {
		this.syncDao = syncDao;
		this.schedulerService = schedulerService;
	}

	@Transactional
	public <T extends AbstractBulkResult> T execute(Collection<Long> syncIds, T result, Consumer<SynchronizationEntity> action){
		syncDao.findByIds(syncIds).forEach(sync -> {

			boolean skipped = false;
			// A running sync is recorded only as running, even if it is also disabled, because
			// return ends this lambda call before the enabled check.
			if (schedulerService.isRunning(sync)){
				result.getAlreadyRunningSyncIds().add(sync.getEntityId());
				return;
			}

			if (!sync.isEnabled()) {
				result.getDisabledSyncIds().add(sync.getEntityId());
				skipped = true;
			}

			if (!skipped) {
				// The action runs inside this method's transaction.
				action.accept(sync);
			}
		});

		return result;
	}
}
