/*
 * Runs the non-matching deletion callback through the data-processing thread helper, with fixed
 * wait, success and failure messages.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching;

import com.lordeTia.service.mirror.replication.async.DpThreadHelper;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;

public class NonMatchingRecordsDataProcessingThreadSupport {

    private final DpThreadHelper dpThreadHelper;
    /**
     * These three messages are the same for every call on this instance.
     */
    private final DpThreadHelper.Messages messages =
            new DpThreadHelper.Messages("Waiting for non-matching records to delete.", "Non-matching records deleted.", "Failed to delete data.");

    public NonMatchingRecordsDataProcessingThreadSupport(DpThreadHelper dpThreadHelper) {
        this.dpThreadHelper = dpThreadHelper;
    }

    public void joinOrRunInNew(FutureManager futureManager, Runnable callback) {
        dpThreadHelper.joinOrRunInNew(futureManager, callback, messages);
    }
}
