/*
 * Drains queued SYNCHRONIZATION_RUN entries, loading activity logs by id and sending each one
 * through the run item processor, which also sends the log attachment and the next-run record.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.dao.ActivityLogDao;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class ItemsProcessorForSyncRuns extends AbstractItemsProcessor<ActivityLogEntity> {
	@Autowired
	private ActivityLogDao activityLogDao;

	@Autowired
	@Qualifier("sncPluginSyncRunProcessor")
	private ItemProcessor<ActivityLogEntity> itemProcessorForSyncRun;

	@Override
	protected SncPluginTopic getTopic() {
		return SncPluginTopic.SYNCHRONIZATION_RUN;
	}

	@Override
	protected ItemProcessor<ActivityLogEntity> getItemProcessor() {
		return itemProcessorForSyncRun;
	}

	@Transactional(readOnly = true)
	@Override
	protected List<ActivityLogEntity> getEntitiesToProcess(List<Long> idsToProcess) {
		// Entities are returned as loaded, and nothing is initialised before the loading
		// transaction ends.
		return activityLogDao.findByIds(idsToProcess);
	}
}
