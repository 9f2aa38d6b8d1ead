/*
 * Hooks that a replication run calls before and after it, given the job data and migration, to
 * prepare and then upload or load intermediary files.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.intermediaryFiles;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migration;

public interface IntermediateFileProcessor {
    void beforeReplication(MirrorJobData jobData, Migration migration, MirrorColumns mirrorColumnsToPersist,
                           ViewInfo viewInfo);

    void afterReplication(MirrorJobData jobData, Migration migration);
}
