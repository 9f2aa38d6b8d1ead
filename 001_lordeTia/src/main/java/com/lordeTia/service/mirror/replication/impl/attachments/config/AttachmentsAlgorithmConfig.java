/*
 * Supplies the attachment-specific settings for the get-keys/get-records algorithm from Spring
 * properties.
 */
package com.lordeTia.service.mirror.replication.impl.attachments.config;

import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AttachmentsAlgorithmConfig extends AlgorithmConfig {
    @Value("${lordeTia.attachment.getKeysAfterRecordsDownloaded:false}")
    private boolean sendGetKeysAfterAllGetRecordsDownloaded;

    @Value("${lordeTia.attachment.getKeysAfterRecordsDownloaded.parallelism:}")
    private Optional<Integer> sendGetKeysAfterAllGetRecordsDownloadedParallelism;

    /**
     * This property has no default, so startup fails if it is not set.
     */
    @Value("${serviceNow.asyncWorker.threadPool.size}")
    private int workerThreadCount;

    @Override
    public boolean sendGetKeysAfterAllGetRecordsDownloaded() {
        return sendGetKeysAfterAllGetRecordsDownloaded;
    }

    @Override
    public int sendGetKeysAfterAllGetRecordsDownloadedParallelism() {
        // If the parallelism property is left empty, the Optional is empty and the attachment
        // worker pool size is used. For example, a pool of 8 gives a parallelism of 8.
        return sendGetKeysAfterAllGetRecordsDownloadedParallelism.orElse(workerThreadCount);
    }
}
