/*
 * Contract for filling the encoded queries on a job.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.service.mirror.MirrorJobData;

public interface EncodedQueryInitializer {
    void init(MirrorJobData jobData);
}
