/*
 * Picks the diff sync partition size strategy by the configured API type, delegating to one of two
 * injected DiffSyncPartitionSize beans.
 */
package com.lordeTia.service.mirror.replication.impl.get_keys_get_records;

import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PartitionSizeProvider {
    @Autowired
    private ServiceNowConfig serviceNowConfig;
    /**
     * The qualifiers match Spring's default bean names for the PerformanceApiDiffSyncPartitionSize
     * and DefaultDiffSyncPartitionSize components.
     */
    @Autowired
    @Qualifier("performanceApiDiffSyncPartitionSize")
    private DiffSyncPartitionSize performanceApiDiffSyncPartitionSize;
    @Autowired
    @Qualifier("defaultDiffSyncPartitionSize")
    private DiffSyncPartitionSize defaultDiffSyncPartitionSize;

    /**
     * Only the PERFORMANCE API uses the performance strategy; every other type falls back to the
     * default.
     */
    public int get(ReplicationContext ctx) {
        if (serviceNowConfig.getApi() == ApiType.PERFORMANCE) {
            return performanceApiDiffSyncPartitionSize.get(ctx);
        }
        return defaultDiffSyncPartitionSize.get(ctx);
    }

}
