/*
 * Grades the sessions-per-node setting as info, warning or error, adding exactly one message each
 * run.
 */
package com.lordeTia.service.synchronization.validation.performance.commands;

import com.lordeTia.service.features.Features;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.service.synchronization.validation.performance.PerformanceTesterContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionsPerNodeValidatingCommand extends AbstractPerformanceCommand {

  @Autowired
  private Features features;

  @Autowired
  private LicenseService licenseService;

  @Override
  protected void test(PerformanceInfo testerInput, PerformanceTesterContext context) {
    Integer sessionsPerNodeCount = testerInput.getSessionsPerNodeCount();
    Integer nodeCount = testerInput.getNodeCount();

    // The warning applies only when there is more than one node and exactly 3 sessions. For
    // example, 2 nodes with 3 sessions warn, while 1 node with 3 sessions gets info.
    if (nodeCount > 1 && sessionsPerNodeCount == 3) {
      addWarning("applicationSettingsPerformance.validation.sessionsPerNodeValidator.warning"); // several nodes with 3 sessions each
    } else if (sessionsPerNodeCount > 3) {
      addError("applicationSettingsPerformance.validation.sessionsPerNodeValidator.error"); // if more than 3
    } else {
      addInfo("applicationSettingsPerformance.validation.sessionsPerNodeValidator.success");
    }
  }

  @Override
  protected String getStepName() {
    return "sessionsPerNodeValidator";
  }
}
