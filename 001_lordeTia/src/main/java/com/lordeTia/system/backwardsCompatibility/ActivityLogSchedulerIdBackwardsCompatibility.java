/*
 * Startup task that reschedules every synchronization whose scheduler triggers report no scheduler
 * id. It reads all synchronization ids in one read-only transaction. It then loads and checks each
 * synchronization in a transaction of its own. It runs after start on a separate thread, and the
 * executor marks its finished property once ensure returns.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.synchronization.SynchronizationNotFoundException;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ActivityLogSchedulerIdBackwardsCompatibility")
public class ActivityLogSchedulerIdBackwardsCompatibility implements BackwardsCompatibility {

    public static final String IS_FINISHED_PROPERTY_KEY = "lordeTia.backwardCompatibility.activityLogSchedulerId.finished";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SchedulerService schedulerService;
    @Autowired
    private SynchronizationService synchronizationService;
    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;


    @SuppressWarnings("ConstantConditions")
    @Override
    public void ensure() {
        logger.info("Ensuring backwards compatibility: Rescheduling all schedulers without schedulerId in JobDataMap");
        List<Long> syncIds = transactionalCallbackExecutor.queryInReadOnlyTransaction(() -> synchronizationService.findAllIds());
        logger.info("Number of synchronizations: {}", syncIds.size());

        // AtomicInteger gives the lambda a counter it can change, since a plain local it captures
        // must be effectively final. The counter yields progress such as "3/10".
        AtomicInteger counter = new AtomicInteger();

        for (Long syncId : syncIds) {
            transactionalCallbackExecutor.runInTransaction(() -> {
                logger.info("Rescheduling a synchronization: {}/{}", counter.incrementAndGet(), syncIds.size());
                final SynchronizationEntity sync;
                try {
                    sync = synchronizationService.findById(syncId);
                } catch (SynchronizationNotFoundException e) {
                    logger.info("Synchronization not found. Id={}.", syncId);
                    return;
                }
                Optional<Boolean> triggersHaveSchedulerId = schedulerService.triggersHaveSchedulerId(sync);
                // Reschedules only when the answer is present and false. An empty Optional or a
                // true answer leaves the schedule as it is.
                if (!triggersHaveSchedulerId.isEmpty() && !triggersHaveSchedulerId.get()) {
                    schedulerService.scheduleSynchronization(sync);
                }
            });
        }

        logger.info("Backwards compatibility ensured.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return IS_FINISHED_PROPERTY_KEY;
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_START;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

}
