/*
 * Resume failure raised when the last synchronization did not fail.
 */
package com.lordeTia.service.mirror.tasks.initializing;

public class LastSyncDidNotFailResumeException extends SyncResumeException {

    public LastSyncDidNotFailResumeException(String message) {
        super(message);
    }

}
