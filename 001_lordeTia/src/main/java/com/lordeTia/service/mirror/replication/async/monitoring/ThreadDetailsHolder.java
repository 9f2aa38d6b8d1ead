/*
 * Per-thread slot for the current worker's ThreadDetails that never returns null, falling back to
 * one shared placeholder.
 */
package com.lordeTia.service.mirror.replication.async.monitoring;

import java.time.LocalDateTime;

public class ThreadDetailsHolder {

    private final ThreadLocal<ThreadDetails> workerDetails = new ThreadLocal<>();

    /**
     * The placeholder's timestamps are fixed once, when the class loads.
     */
    private static final ThreadDetails EMPTY = new ThreadDetails(0L, "-", "",0L, LocalDateTime.now(), LocalDateTime.now());

    public ThreadDetails get() {
        ThreadDetails threadDetails = workerDetails.get();
        return threadDetails != null ? threadDetails : EMPTY;
    }

    public void set(ThreadDetails workerDetails) {
        this.workerDetails.set(workerDetails);
    }

    public void remove() {
        workerDetails.remove();
    }

    public static boolean isEmpty(ThreadDetails threadDetails) {
        // An identity check: only the shared placeholder counts, not a record with the same
        // values.
        return threadDetails == EMPTY;
    }
}
