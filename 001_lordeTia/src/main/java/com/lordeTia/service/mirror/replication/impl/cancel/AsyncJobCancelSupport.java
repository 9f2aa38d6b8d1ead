/*
 * Contract for cancelling a replication's asynchronous work: cancel receives the reason, the
 * entrance that gates new futures, the stored futures and the replication context.
 */
package com.lordeTia.service.mirror.replication.impl.cancel;

import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.async.futures.FutureEntrance;
import com.lordeTia.service.mirror.replication.async.futures.FutureStorage;

public interface AsyncJobCancelSupport {

    void cancel(CancellationReason cancellationReason, FutureEntrance futureBuilderEntrance, FutureStorage futureStorage, ReplicationContext ctx);

}
