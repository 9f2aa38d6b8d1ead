/*
 * Tracks the file names each thread has reserved, so concurrent attachment work does not pick the
 * same name. All reads and writes of the per-thread map go through one lock object. A thread drops
 * its own names with clearThread once its work ends.
 */
package com.lordeTia.service.mirror.attachment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PendingAttachmentFileNameRegistry {

    private final Object lock = new Object();
    /**
     * Maps a thread id to that thread's reserved names; a HashMap is enough because every access
     * holds lock.
     */
    private final Map<Long, Set<String>> threadPendingFiles = new HashMap<>();

    /**
     * Refuses a name held by any thread, including the caller, and otherwise records it under the
     * current thread id. Example: thread 1 reserves a.txt; then a reserve of a.txt by thread 2, or
     * again by thread 1, returns false.
     */
    public boolean reserve(final String fileName) {
        final long threadId = Thread.currentThread().getId();
        synchronized (lock) {
            for (final Set<String> set : threadPendingFiles.values()) {
                if (set.contains(fileName)) {
                    return false;
                }
            }
            threadPendingFiles.computeIfAbsent(threadId, k -> new HashSet<>()).add(fileName);
        }
        return true;
    }

    /**
     * Searches every thread's set, so it is also true for names the caller itself reserved.
     */
    public boolean isReserved(final String fileName) {
        synchronized (lock) {
            for (final Set<String> set : threadPendingFiles.values()) {
                if (set.contains(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the calling thread's set. Without this call its names stay reserved for the
     * life of the registry.
     */
    public void clearThread() {
        synchronized (lock) {
            threadPendingFiles.remove(Thread.currentThread().getId());
        }
    }

}
