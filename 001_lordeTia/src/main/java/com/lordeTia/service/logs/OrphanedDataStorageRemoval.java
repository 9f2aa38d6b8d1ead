/*
 * Deletes orphaned database rows in batches through the DAOs, named queries choosing which ids go.
 * Each read step runs in a read-only transaction and each delete step in a read-write transaction
 * from TransactionalCallbackExecutor. Three entry points exist: all orphaned data storage, the
 * data storage of one synchronization, and orphaned activity logs. The batch sizes come from
 * properties with built-in defaults.
 */
package com.lordeTia.service.logs;

import com.lordeTia.dao.ActivityLogDao;
import com.lordeTia.dao.DataStorageDao;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OrphanedDataStorageRemoval {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private DataStorageDao dataStorageDao;

	@Autowired
	private ActivityLogDao activityLogDao;

	@Autowired
	private TransactionalCallbackExecutor transactionalCallbackExecutor;

	/**
	 * The placeholder default and the field initializer both give 10000 when the property is not
	 * set.
	 */
	@Value("${lordeTia.logs.retention.cleanupOrphanedDataStorage.readBatchSize:10000}")
	private int readBatchSize = 10000;

	@Value("${lordeTia.logs.retention.cleanupOrphanedDataStorage.deleteBatchSize:500}")
	private int deleteBatchSize = 500;

	public long removeDataStorageBySyncId() {
		// Only this variant pages the id reads by readBatchSize; deletes go in chunks of
		// deleteBatchSize.
		return dataStorageDao.selectIdsAndDeleteInBatches("DataStorageEntity.selectOrphanedId",
				readBatchSize, deleteBatchSize,
				readAction -> transactionalCallbackExecutor.runInReadOnlyTransaction(readAction),
				deleteAction -> transactionalCallbackExecutor.runInTransaction(deleteAction));
	}

	public long removeDataStorageBySyncId(Long syncId) {
		logger.info("[syncId={}] Cleaning up orphaned data storage entities.", syncId);

		// Selects this synchronization's ids and passes only the delete batch size, with no read
		// batch size.
		long deletedCount = dataStorageDao.selectIdsBySyncIdAndDeleteInBatches(syncId,
				"DataStorageEntity.selectIdsBySyncId", deleteBatchSize,
				readAction -> transactionalCallbackExecutor.runInReadOnlyTransaction(readAction),
				deleteAction -> transactionalCallbackExecutor.runInTransaction(deleteAction));

		logger.info("[syncId={}] Cleaned up orphaned data storage entities: {}.", syncId, deletedCount);

		return deletedCount;
	}

	public long removeOrphanedActivityLogs() {
		// Only a per-batch transaction wrapper is given here; the batch sizes above are not used.
		return activityLogDao.deleteInBatches("ActivityLogEntity.deleteOrphaned",
				batchWrapper -> transactionalCallbackExecutor.runInTransaction(batchWrapper));
	}

}
