/*
 * Loads a synchronization with its details and verifies its columns to sync, giving one retry when
 * that fails with IllegalStateException. The retry waits for a delay read from properties in
 * seconds. The second attempt has no guard, so its failure reaches the caller.
 */
package com.lordeTia.service.mirror.tasks.lib;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.db.MirrorTableAssertions;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.thread.ThreadSleeper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SyncLoader {

    private static final int DEFAULT_RETRY_DELAY_SEC = 15;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final SynchronizationService syncService;
    private final MirrorTableAssertions mirrorTableAssertions;
    private final ThreadSleeper threadSleeper;
    private final TaskLogger taskLogger;
    private final PropertiesAccessor propertiesAccessor;

    public SyncLoader(final SynchronizationService syncService,
                      final MirrorTableAssertions mirrorTableAssertions,
                      final ThreadSleeper threadSleeper,
                      final TaskLogger taskLogger,
                      final PropertiesAccessor propertiesAccessor) {
        this.syncService = syncService;
        this.mirrorTableAssertions = mirrorTableAssertions;
        this.threadSleeper = threadSleeper;
        this.taskLogger = taskLogger;
        this.propertiesAccessor = propertiesAccessor;
    }

    /**
     * Loads synchronization details and verifies the columns to sync.
     *
     * <p>Only an {@link IllegalStateException} triggers a single retry after a
     * configurable delay; any other exception is propagated immediately.</p>
     */
    public SynchronizationEntity loadSyncWithDetails(final Long syncId) {
        // This check sits outside the try, so a null ID fails at once with
        // IllegalArgumentException and is never retried.
        Assert.notNull(syncId, "Synchronization ID must not be null");

        try {
            return loadAndVerify(syncId);
        } catch(IllegalStateException e) {
            logger.warn("Failed to load synchronization SyncId={} (columns check), retrying in {} ms: {}",
                    syncId, getRetryWaitInMillis(), e.getMessage());

            taskLogger.logWarning("Failed to load synchronization: %s.", e.getMessage(), getClass());
            taskLogger.logWarning("Re-trying to load it in %s seconds.", getRetryWaitInMillis() / 1000, getClass());
            // The delay is read afresh from the property on each call. For example, the default of
            // 15 seconds becomes 15000 ms here and appears as 15 in the task log.
            threadSleeper.sleepFor((long) getRetryWaitInMillis());

            return loadAndVerify(syncId);
        }
    }

    private int getRetryWaitInMillis() {
        return propertiesAccessor.getIntProperty("lordeTia.assertions.syncLoadRetryAfterSeconds", DEFAULT_RETRY_DELAY_SEC) * 1000;
    }

    /**
     * Both steps run on each attempt, so a retry reloads the entity instead of reverifying a stale
     * copy.
     */
    private SynchronizationEntity loadAndVerify(final Long syncId) {

        final SynchronizationEntity sync = syncService.findSynchronizationWithDetails(syncId);

        mirrorTableAssertions.verifyColumnsToSync(sync);

        return sync;
    }
}
