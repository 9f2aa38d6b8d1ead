/*
 * Resume failure raised when the last failed run came from an older version.
 */
package com.lordeTia.service.mirror.tasks.initializing;

public class LastSyncFailedInOlderVersionSyncResumeException extends SyncResumeException {

    public LastSyncFailedInOlderVersionSyncResumeException(String message) {
        super(message);
    }
    
}
