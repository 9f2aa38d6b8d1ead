/*
 * Creates a marker synchronization for one sync after a metadata change. It loads the sync and
 * builds the activity log through MetaDataChangeActivity, has SynchronizationTaskService insert
 * it, and then fills and finalizes the log, all within one transaction.
 */
package com.lordeTia.service.synchronization.action.impl.metadatachange;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.service.synchronization.task.SynchronizationTaskService;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class MetaDataChangeSync {

	private final SynchronizationDao synchronizationDao;

	private final SynchronizationTaskService synchronizationTaskService;

	private final MetaDataChangeActivity metaDataChangeActivity;

	public MetaDataChangeSync(
		SynchronizationDao synchronizationDao,
		SynchronizationTaskService synchronizationTaskService,
		MetaDataChangeActivity metaDataChangeActivity
	) {
		this.synchronizationDao = synchronizationDao;
		this.synchronizationTaskService = synchronizationTaskService;
		this.metaDataChangeActivity = metaDataChangeActivity;
	}

	/**
	 * Spring's Assert throws IllegalArgumentException on a null argument before anything is
	 * loaded. initStart runs before fillInActivityLog, which persists using the log's and activity
	 * state's IDs, and a runtime exception from any step rolls the transaction back.
	 */
	@Transactional
	public void createMarkerSynchronization(Long syncId, String startedBy) {
		Assert.notNull(syncId, "Synchronization ID must not be null.");
		Assert.notNull(startedBy, "startedBy must not be null.");

		var sync = synchronizationDao.findById(syncId);

		var activityLog = metaDataChangeActivity.newActivityLog(sync, startedBy);

		// Insert the activity
		synchronizationTaskService.initStart(syncId, activityLog);

		metaDataChangeActivity.fillInActivityLog(sync, activityLog);
		metaDataChangeActivity.finalizeActivityLog(activityLog);
	}
}
