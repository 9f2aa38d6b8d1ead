/*
 * Resume failure raised when resuming is not available for this synchronization type.
 */
package com.lordeTia.service.mirror.tasks.initializing;

public class NotAvailableForSynchronizationTypeSyncResumeException extends SyncResumeException {

    public NotAvailableForSynchronizationTypeSyncResumeException(String message) {
        super(message);
    }

}
