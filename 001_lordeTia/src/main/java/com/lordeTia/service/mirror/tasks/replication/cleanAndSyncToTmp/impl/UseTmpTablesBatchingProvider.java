/*
 * Reads the batching mode from the environment and derives the thread count from it. Because of
 * this, a UseTmpTablesBatching built here without batching always has exactly one thread.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.UseBatching;

import org.springframework.core.env.Environment;

/**
 * Decides whether the synchronization to tmp tables is divided into batches and how many
 * data processing threads it uses.
 */
public class UseTmpTablesBatchingProvider {
    private final Environment env;

    public UseTmpTablesBatchingProvider(final Environment environment) {
        this.env = environment;
    }

    public UseTmpTablesBatching get(final MirrorJobData jobData) {
        final boolean useBatching = getUseBatching(jobData);
        return new UseTmpTablesBatching(getHowManyDataProcessingThreadsToUse(useBatching), useBatching);
    }

    /**
     * YES is the default when the property is missing. SMART behaves like YES except for two
     * mirror database types, where it turns batching off. Any other value also turns batching off.
     */
    private boolean getUseBatching(final MirrorJobData jobData) {
        final UseBatching useBatchingOption = env.getProperty("lordeTia.replication.cleanAndSyncToTmpTable.useBatching",
            UseBatching.class,
            UseBatching.YES);

        if (useBatchingOption == UseBatching.SMART
            && (jobData.getMirrorDbType() == DatabaseType.SNOWFLAKE || jobData.getMirrorDbType() == DatabaseType.FABRIC_WAREHOUSE)) {
            return false;
        }

        return useBatchingOption == UseBatching.YES || useBatchingOption == UseBatching.SMART;
    }

    private Integer getHowManyDataProcessingThreadsToUse(final boolean useBatching) {
        if (useBatching == false) {
            return 1;
        } else {
            final Integer dpThreadPoolSize = env.getProperty("serviceNow.asyncWorker.dp.threadPool.size", Integer.class, 1);
            final Integer dpThreadsToUse = env.getProperty("lordeTia.replication.cleanAndSyncToTmpTable.dataThreadCount", Integer.class);

            // The configured count is used only when it is between 1 and the pool size. For
            // example, with a pool of 4, a request of 6 gives 4, a request of 2 gives 2, and an
            // unset value gives 4. The pool size defaults to 1.
            if (dpThreadsToUse != null && dpThreadsToUse > 0 && dpThreadsToUse <= dpThreadPoolSize) {
                return dpThreadsToUse;
            } else {
                return dpThreadPoolSize;
            }
        }
    }
}
