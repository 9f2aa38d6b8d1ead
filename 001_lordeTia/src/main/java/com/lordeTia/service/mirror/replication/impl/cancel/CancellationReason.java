package com.lordeTia.service.mirror.replication.impl.cancel;

/**
 * Why the threads of a replication are cancelled: the user asked for it, or a thread failed.
 */
public enum CancellationReason {
    CANCEL_REQUESTED,
    EXCEPTION_OCCURRED
}
