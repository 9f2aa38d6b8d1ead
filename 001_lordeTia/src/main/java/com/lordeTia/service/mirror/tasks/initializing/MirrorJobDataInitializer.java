/*
 * Contract for a step that sets fields on mirror job data.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.service.mirror.MirrorJobData;

public interface MirrorJobDataInitializer {

    void init(MirrorJobData jobData);

}
