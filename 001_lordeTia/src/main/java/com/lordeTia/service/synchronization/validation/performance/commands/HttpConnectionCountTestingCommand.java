/*
 * Warns when there are fewer HTTP connections than worker threads.
 */
package com.lordeTia.service.synchronization.validation.performance.commands;

import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.service.synchronization.validation.performance.PerformanceTesterContext;

import org.springframework.stereotype.Component;

@Component
public class HttpConnectionCountTestingCommand extends AbstractPerformanceCommand {

  @Override
  protected void test(PerformanceInfo testerInput, PerformanceTesterContext context) {
    // Strictly less warns: 8 connections with 10 threads warns, while 10 with 10 does not.
    if (testerInput.getHttpConnectionsCount() < testerInput.getWorkerThreadsCount()) {
      addWarningMessage("HTTP Connections Count should be at least as high as Worker Threads Count so that each thread gets its own connection.");
    }
  }

  @Override
  protected String getStepName() {
    return "httpConnectionCountTestingCommand";
  }
}
