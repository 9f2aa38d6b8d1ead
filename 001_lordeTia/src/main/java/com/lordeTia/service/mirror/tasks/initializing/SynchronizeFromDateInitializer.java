/*
 * Start-date strategy: returns why and from when a mirror job synchronizes.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.strategy.GenericStrategy;

public interface SynchronizeFromDateInitializer extends GenericStrategy {

    SyncStartDateLog init(MirrorJobData jobData);

}
