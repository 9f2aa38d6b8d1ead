/*
 * Stores, per range, how many records the latest page returned in the context's response-size map;
 * a null page counts as 0, and each later page for the same range overwrites the value.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ResponseSizeRememberingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {

    @Override
    public void afterDataLoadedAsync(final Range<String> range, final RecordsPage recordsPage,
                                     Set<String> sysIdsToLoad, final RecordList
                                             records,
                                     C ctx) {
        ctx.getResponseSize().put(range, records == null ? 0 : records.size());
    }
}
