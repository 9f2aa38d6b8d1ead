package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.service.mirror.MirrorJobData;

/**
 * Initializes the fields of the {@link MirrorJobData}.
 */
public interface SynchronizationInitializer {
    /**
     * Changes the given job data in place and returns nothing.
     */
    void init(MirrorJobData jobData);
}
