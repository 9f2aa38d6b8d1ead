/*
 * Drains queued SYNCHRONIZATION_DEFINITION entries, loading synchronizations by id and sending
 * each one through the definition item processor.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class ItemsProcessorForSyncDefinitions extends AbstractItemsProcessor<SynchronizationEntity> {
	@Autowired
	private SynchronizationDao synchronizationDao;

	@Autowired
	@Qualifier("sncPluginSyncDefinitionProcessor")
	private ItemProcessor<SynchronizationEntity> itemProcessor;

	@Override
	protected SncPluginTopic getTopic() {
		return SncPluginTopic.SYNCHRONIZATION_DEFINITION;
	}

	@Override
	public ItemProcessor<SynchronizationEntity> getItemProcessor() {
		return itemProcessor;
	}

	@Transactional(readOnly = true)
	@Override
	protected List<SynchronizationEntity> getEntitiesToProcess(List<Long> idsToProcess) {
		// Runs inside the transaction that the base class's getEntitiesInTransaction opens; the
		// entities are used after that transaction ends, when process hands them to the item
		// processor.
		List<SynchronizationEntity> entities = synchronizationDao.findByIds(idsToProcess);
		// initializes the lazily loaded columns while the session is still open
		for (SynchronizationEntity entity : entities) {
			// Calling size is enough to load the collection, and its result is not used.
			entity.getSnowObject().getAllColumns().size();
		}

		return entities;
	}
}
