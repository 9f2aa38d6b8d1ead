/*
 * No-op cancellation: cancel returns at once, leaving the future entrance open, setting no
 * interruption flag and cancelling none of the stored futures.
 */
package com.lordeTia.service.mirror.replication.impl.cancel;

import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.async.futures.FutureEntrance;
import com.lordeTia.service.mirror.replication.async.futures.FutureStorage;

public class NoopAsyncJobCancelSupport implements AsyncJobCancelSupport {
    @Override
    public void cancel(CancellationReason cancellationReason, FutureEntrance futureBuilderEntrance, FutureStorage futureStorage, ReplicationContext ctx) {
    }
}
