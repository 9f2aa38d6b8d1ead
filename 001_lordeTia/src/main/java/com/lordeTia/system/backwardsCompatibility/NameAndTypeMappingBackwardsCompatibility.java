/*
 * After the wizard has finished, visits synchronizations one at a time, in the order given by
 * SynchronizationDao.findNext, and applies DeprecatedNameMappingSetter to each. Each iteration
 * builds a callback holding the last processed id and runs it through
 * TransactionalCallbackExecutor, so every synchronization is handled in its own transaction. The
 * id of the returned entity seeds the next iteration. When findNext returns null the loop ends,
 * and the 'deprecatedNameMapping.enabled' property is set to true.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;
import com.lordeTia.service.synchronization.mapping.DeprecatedNameMappingSetter;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores the deprecated name mapping of all existing synchronizations into the database.
 */
@Component
public class NameAndTypeMappingBackwardsCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private SynchronizationDao syncDao;

    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;

    @Autowired
    private DeprecatedNameMappingSetter deprecatedNameMappingSetter;

    @Autowired
    private ConfigService configService;

    @Override
    public void ensure() {

        if (!ConfigUtils.wizardFinished(configService)) {
            logger.info("Not running {} because this is a clean installation.", this.getClass().getSimpleName());
            return;
        }

        logger.info("Storing name mapping into database.");

        // process synchronizations one after another by id, each in its own transaction
        Long lastSyncId = 0L;
        SynchronizationEntity sync;

        do {
            // The id is copied into the callback's final field because the local lastSyncId is
            // reassigned in the loop and so cannot be captured by the anonymous class.
            SetterTransactionalCallback callback = new SetterTransactionalCallback(lastSyncId) {
                @Override
                public SynchronizationEntity get() {
                    SynchronizationEntity sync = syncDao.findNext(this.lastSyncId);

                    if (sync != null) {
                        logger.info("Processed synchronization: id={}", sync.getEntityId());
                        deprecatedNameMappingSetter.set(sync);
                    }

                    return sync;
                }
            };

            // Each call goes through queryInTransaction separately, not inside one transaction
            // around the whole loop.
            sync = transactionalCallbackExecutor.queryInTransaction(callback);

            // Starting from 0, each pass asks findNext for the synchronization after the previous
            // id; the first null ends the loop.
            if (sync != null) {
                lastSyncId = sync.getEntityId();
            }

        } while (sync != null);

        // This is written only after the loop has found no further synchronization, which includes
        // the case where there were none at all.
        configService.createOrUpdateProperty("lordeTia.backwardCompatibility.deprecatedNameMapping.enabled", Boolean.TRUE.toString());

        logger.info("Finished.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.deprecatedNameMapping.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }

    /**
     * A Supplier base class that carries the starting id into each anonymous subclass.
     */
    private abstract static class SetterTransactionalCallback implements Supplier<SynchronizationEntity> {

        final Long lastSyncId;

        private SetterTransactionalCallback(Long lastSyncId) {
            this.lastSyncId = lastSyncId;
        }
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
