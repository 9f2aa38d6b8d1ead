/*
 * Contract for fetching a record count and maximum update value for one key range under a
 * replication context.
 */
package com.lordeTia.service.mirror.replication.impl.fast_delete;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.service.mirror.replication.ReplicationContext;

public interface AggregateProvider {


    AggregateResponse getAggregate(Range<String> range, ReplicationContext ctx);
}
