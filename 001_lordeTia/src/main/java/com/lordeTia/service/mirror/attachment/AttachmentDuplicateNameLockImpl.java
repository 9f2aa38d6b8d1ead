/*
 * Runs work while holding a set of object ids and shuts out any other caller whose set overlaps.
 * Acquisition is all-or-nothing under the instance monitor. A caller that finds any id taken
 * checks for interruption and sleeps a second before retrying. The ids are released in a finally
 * block after the supplier runs.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.util.thread.ThreadSleeper;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

public class AttachmentDuplicateNameLockImpl implements AttachmentDuplicateNameLock {

    /**
     * Guarded by this instance's monitor; doAcquire and unlock both synchronize on it.
     */
    private final Set<String> locked;

    private final TaskLogger taskLogger;

    private final ThreadSleeper threadSleeper;

    private final SyncRunInterruptionChecker interruptionChecker;

    public AttachmentDuplicateNameLockImpl(TaskLogger taskLogger,
                                           ThreadSleeper threadSleeper,
                                           SyncRunInterruptionChecker interruptionChecker) {
        this.locked = new HashSet<>();
        this.taskLogger = taskLogger;
        this.threadSleeper = threadSleeper;
        this.interruptionChecker = interruptionChecker;
    }

    public void acquire(Set<String> objectIds) {
        // There is no timeout: the loop ends only when all ids are free or a call inside it
        // throws.
        while (!doAcquire(objectIds)) {
            taskLogger.log("Waiting for a AttachmentDuplicateNameLock...", getClass());

            interruptionChecker.check();
            threadSleeper.sleepForSecond();
        }
    }

    private boolean doAcquire(Set<String> objectIds) {
        synchronized (this) {
            // Every id is checked before any is added, so a waiting caller never holds part of its
            // set; for example, with A held, a request for {B, A} returns false and B stays free.
            for (String objectId : objectIds) {
                if (locked.contains(objectId)) {
                    taskLogger.logDebug("Locked Object ID: %s", objectId, getClass());
                    return false;
                }
            }

            locked.addAll(objectIds);
            return true;
        }
    }

    public synchronized void unlock(Set<String> objectIds) {
        locked.removeAll(objectIds);
    }

    @Override
    public <T> T doWithLock(Set<String> objectIds, Supplier<T> supplier) {
        // Acquire sits outside the try, so a wait that throws does not release ids this caller
        // never obtained.
        acquire(objectIds);
        try {
            return supplier.get();
        } finally {
            unlock(objectIds);
        }
    }

}
