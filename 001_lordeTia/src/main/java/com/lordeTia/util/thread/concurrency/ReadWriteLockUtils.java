/*
 * Runs a supplier while holding a read, write or given lock, checking for job interruption once
 * the lock is held. The lock call runs through a DurationCallback labelled by lock kind, the
 * interruption checker runs next, and the lock is released in a finally block whether the supplier
 * or the check throws.
 */
package com.lordeTia.util.thread.concurrency;

import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.util.time.DurationCallback;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Provides interruption-check capable locking mechanism.
 * This helps to ensure that sync user's request will <b>interrupt</b> execution even if sync job gets stuck when waiting for a lock.
 */
@Component
public class ReadWriteLockUtils {

    private final SyncRunInterruptionChecker interruptionChecker;
    private final DurationCallback readDurationCallback;
    private final DurationCallback writeDurationCallback;

    public ReadWriteLockUtils(SyncRunInterruptionChecker interruptionChecker) {
        this.interruptionChecker = interruptionChecker;
        this.readDurationCallback = new DurationCallback("read lock", LoggerFactory.getLogger(getClass()));
        this.writeDurationCallback = new DurationCallback("write lock", LoggerFactory.getLogger(getClass()));
    }

    public <T> T callWithReadLock(ReadWriteLock readWriteLock, Supplier<T> supplier) {
        return callWithLock(readWriteLock.readLock(), supplier, readDurationCallback);
    }

    public <T> T callWithWriteLock(ReadWriteLock readWriteLock, Supplier<T> supplier) {
        return callWithLock(readWriteLock.writeLock(), supplier, writeDurationCallback);
    }

    public <T> T callWithLock(Lock lock, Supplier<T> supplier, DurationCallback durationCallback) {
        try {
            durationCallback.run(lock::lock);
            // Checked after acquisition so a job interrupted while waiting throws before its
            // supplier runs; the finally block still releases the lock.
            interruptionChecker.check();
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }

}
