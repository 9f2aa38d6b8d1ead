/*
 * Drains queued plugin entries for one topic in batches of up to ten. Each pass reads the entries'
 * ids, loads the matching entities, hands each entity to the topic's ItemProcessor and then
 * deletes the batch's entries. Reading, loading and deleting each run in a separate transaction
 * through transactionalCallback, while the per-entity sends happen between them outside any
 * transaction. Subclasses provide the topic, the item processor and the entity lookup.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.dao.SncPluginDao;
import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.sncPlugin.SncPluginEntity;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

abstract class AbstractItemsProcessor<T extends CommonEntity> implements ItemsProcessor {
	private static final Logger logger = LordeTiaMonitor.getLogger();

	/**
	 * Batch size passed to findFirstByTopic on each pass.
	 */
	private static final int RECORDS_TO_LOAD = 10;

	@Autowired
	private SncPluginDao sncPluginDao;

	@Autowired
	private TransactionalCallbackExecutor transactionalCallback;

	protected abstract ItemProcessor<T> getItemProcessor();

	@Override
	@Transactional(propagation = Propagation.NEVER)
	public void process() {
		SncPluginDao.SncPluginIds sncPluginIds;
		do {
			sncPluginIds = getSncPluginEntitiesInTransaction();
			List<Long> idsToProcess = sncPluginIds.getIdsToProcess();

			// An empty batch is the normal exit from the loop.
			if (!sncPluginIds.hasItems()) {
				logger.debug("No more entities to process found.");
				return;
			}

			logger.debug("Processing IDs: {}", idsToProcess);
			List<T> entitiesToProcess = getEntitiesInTransaction(idsToProcess);
			for (T entity : entitiesToProcess) {
				getItemProcessor().process(entity);
			}

			// Entries are deleted only after every entity in the batch was processed, so if a send
			// throws, the whole batch stays queued and is read again on the next call. The ids
			// removed come from getIds, not from the idsToProcess list used for loading.
			removeSncPluginsInTransaction(sncPluginIds.getIds());
			logger.info("Processed IDs: {}.", idsToProcess);
		} while (sncPluginIds.hasItems());
	}

	private SncPluginDao.SncPluginIds getSncPluginEntitiesInTransaction() {
		return transactionalCallback.queryInTransaction(() -> sncPluginDao.findFirstByTopic(getTopic(), RECORDS_TO_LOAD));
	}

	private List<T> getEntitiesInTransaction(final List<Long> ids) {
		return transactionalCallback.queryInTransaction((() -> getEntitiesToProcess(ids)));
	}

	private void removeSncPluginsInTransaction(final List<Long> sncPluginEntityIds) {
		transactionalCallback.runInTransaction(() -> sncPluginDao.deleteByIds(sncPluginEntityIds, SncPluginEntity.class));
	}

	protected abstract SncPluginTopic getTopic();

	protected abstract List<T> getEntitiesToProcess(List<Long> ids);

	/**
	 * Identity comparison is enough because topics are enum constants.
	 */
	@Override
	public boolean supports(Object topic) {
		return getTopic() == topic;
	}


	public void setSncPluginDao(SncPluginDao sncPluginDao) {
		this.sncPluginDao = sncPluginDao;
	}

	/**
	 * Sets new transaction based executor role.
	 *
	 * @param transactionalCallback new value.
	 */
	public void setTransactionalCallback(TransactionalCallbackExecutor transactionalCallback) {
		this.transactionalCallback = transactionalCallback;
	}
}
