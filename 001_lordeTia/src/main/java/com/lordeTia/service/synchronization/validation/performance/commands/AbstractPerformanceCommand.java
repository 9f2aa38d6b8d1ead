/*
 * Base for every performance settings check: it gives all of them one message key prefix and one
 * async event type.
 */
package com.lordeTia.service.synchronization.validation.performance.commands;

import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.synchronization.validation.chain.tester.AbstractTesterCommand;
import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.service.synchronization.validation.performance.PerformanceTesterContext;

public abstract class AbstractPerformanceCommand
    extends AbstractTesterCommand<PerformanceInfo, PerformanceTesterContext> {

  @Override
  public String getKeyPrefix() {
    // Message keys are built under this prefix, so its trailing dot separates it from the
    // step-specific part.
    return "applicationSettingsPerformance.validation.";
  }

  @Override
  public AsyncProcessType getEventType() {
    return AsyncProcessType.VALIDATE_PERFORMANCE_SETTINGS;
  }
}
