/*
 * Warns when a mirror DB connection pool is smaller than the number of worker threads.
 */
package com.lordeTia.service.synchronization.validation.performance.commands;

import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.service.synchronization.validation.performance.PerformanceTesterContext;

import org.springframework.stereotype.Component;

@Component
public class MirrorDbMaxPoolSizeTestingCommand extends AbstractPerformanceCommand {

  @Override
  protected void test(PerformanceInfo testerInput, PerformanceTesterContext context) {
    // A single warning covers all offending DBs; for example, pools of 12 and 6 with 10 threads
    // give one warning, and an empty list gives none.
    testerInput.getMirrorDbPerformanceInfoList().stream()
        .filter(
            performanceInfo -> performanceInfo.getDbConnectionMaxPoolSize() < testerInput.getWorkerThreadsCount())
        .findAny()
        .ifPresent(performanceInfo ->
            addWarningMessage("The max. size of mirror DB Connection Pool should be at least as high as Worker Threads Count so that each thread gets its own connection. Recommended size: Worker Threads Count + 2."));
  }

  @Override
  protected String getStepName() {
    return "mirrorDbMaxPoolSizeTestingCommand";
  }
}
