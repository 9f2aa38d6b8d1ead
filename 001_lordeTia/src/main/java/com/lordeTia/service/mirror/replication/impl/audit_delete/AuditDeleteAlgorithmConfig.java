/*
 * Supplies the audit-delete settings for the get-keys/get-records algorithm, registered under a
 * named bean so it can be injected by qualifier.
 */
package com.lordeTia.service.mirror.replication.impl.audit_delete;

import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component(value = "auditDeleteGetKeyGetRecordsAlgorithmConfig")
public class AuditDeleteAlgorithmConfig extends AlgorithmConfig {

    @Value("${lordeTia.auditDelete.getKeysAfterRecordsDownloaded:false}")
    private boolean sendGetKeysAfterAllGetRecordsDownloaded;

    /**
     * Unlike the attachment config, the parallelism defaults to 0 and has no fallback to the
     * worker pool size. The configured number is returned exactly as set.
     */
    @Value("${lordeTia.auditDelete.getKeysAfterRecordsDownloaded.parallelism:0}")
    private int sendGetKeysAfterAllGetRecordsDownloadedParallelism;

    @Override
    public boolean sendGetKeysAfterAllGetRecordsDownloaded() {
        return sendGetKeysAfterAllGetRecordsDownloaded;
    }

    @Override
    public int sendGetKeysAfterAllGetRecordsDownloadedParallelism() {
        return sendGetKeysAfterAllGetRecordsDownloadedParallelism;
    }
}
