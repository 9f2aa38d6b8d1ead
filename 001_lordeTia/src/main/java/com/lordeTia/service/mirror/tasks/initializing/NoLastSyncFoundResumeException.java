/*
 * Resume failure raised when no previous synchronization exists to resume.
 */
package com.lordeTia.service.mirror.tasks.initializing;

public class NoLastSyncFoundResumeException extends SyncResumeException {

    public NoLastSyncFoundResumeException(String message) {
        super(message);
    }

}
