/*
 * Runs a consumer over every synchronization. It loads all ids first, then reloads each entity by
 * id in batches of 20, with each batch inside its own transaction. Ids whose entity findById
 * returns as null are skipped. Progress is logged after each batch and once at the end.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyncCallbackImpl implements SyncCallback {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Number of syncs handled per transaction. A larger value makes fewer but longer transactions.
     */
    private static final int BATCH_SIZE = 20;

    @Autowired
    private SynchronizationDao synchronizationDao;

    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;

    @Override
    public void doWithAllSyncs(Consumer<SynchronizationEntity> consumer) {
        List<Long> syncIds = synchronizationDao.findAllIds();
        logger.info("Syncs count: {}", syncIds.size());

        for (int i = 0; i < syncIds.size(); i += BATCH_SIZE) {
            // Copied into an effectively final local so the lambda can capture the batch start.
            int startIdx = i;
            // each batch of syncs is processed in its own transaction
            transactionalCallbackExecutor.runInTransaction(() -> {
                // With 45 ids, batches start at 0, 20 and 40. The last one stops at index 45
                // through the break.
                for (int j = startIdx; j < startIdx + BATCH_SIZE; j++) {
                    if (j >= syncIds.size()) {
                        break;
                    }

                    Long syncId = syncIds.get(j);

                    SynchronizationEntity sync = synchronizationDao.findById(syncId);
                    if (sync != null) {
                        consumer.accept(sync);
                    }
                }
            });

            // Logs the batch start index, not the count done. With 45 ids it logs 0/45, 20/45,
            // 40/45, then the final 45/45.
            logger.info("Syncs processed: {}/{}", i, syncIds.size());
        }

        logger.info("Syncs processed: {}/{}", syncIds.size(), syncIds.size());
    }
}
