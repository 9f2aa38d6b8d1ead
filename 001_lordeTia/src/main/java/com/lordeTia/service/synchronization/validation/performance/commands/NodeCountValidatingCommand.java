/*
 * Discovers how many nodes the ServiceNow instance really has, reports what discovery found and
 * compares it with the configured node count. The runner gets the test context callback, which
 * opens a short-lived ServiceNow context. It also gets an async logging callback for progress. The
 * raw result is then turned into readable messages and a count.
 */
package com.lordeTia.service.synchronization.validation.performance.commands;

import com.lordeTia.service.synchronization.validation.performance.AsyncLoggingNodeDiscoveryCallback;
import com.lordeTia.service.synchronization.validation.performance.NodeDiscoveryHumanReadableResult;
import com.lordeTia.service.synchronization.validation.performance.NodeDiscoveryRunner;
import com.lordeTia.service.synchronization.validation.performance.NodeDiscoveryTestResult;
import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.service.synchronization.validation.performance.PerformanceTesterContext;
import com.lordeTia.service.synchronization.validation.performance.ServiceNowContextCallback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NodeCountValidatingCommand extends AbstractPerformanceCommand {

  @Autowired
  private NodeDiscoveryRunner nodeDiscoveryRunner;

  @Autowired
  private NodeDiscoveryHumanReadableResult nodeDiscoveryHumanReadableResult;

  @Autowired
  private AsyncLoggingNodeDiscoveryCallback discoveryCallback;

  @Autowired
  private ServiceNowContextCallback testServiceNowContextCallback;

  @Override
  protected void test(PerformanceInfo testerInput, PerformanceTesterContext context) {
    // Announced before discovery starts, because discovery contacts the instance and can take a
    // while.
    addInfo("applicationSettingsPerformance.validation.nodeCountValidator.discoveringNodeCount");
    NodeDiscoveryRunner.NodeDiscoveryResult nodeDiscoveryResult = nodeDiscoveryRunner.discoverNodes(testServiceNowContextCallback, discoveryCallback);
    NodeDiscoveryTestResult discoveryResult = nodeDiscoveryHumanReadableResult.processResult(nodeDiscoveryResult);

    // Messages are forwarded in this order: warnings, then errors, then each success message as
    // info.
    addWarningMessages(discoveryResult.getWarningMessages());
    addErrorMessages(discoveryResult.getErrorMessages());
    for (String message : discoveryResult.getSuccessMessages()) {
      addInfoMessage(message);
    }

    // Configuring more nodes than were found warns with (found, configured); for example, 5
    // configured with 3 found gives (3, 5). Configuring fewer does not warn.
    if (testerInput.getNodeCount() > discoveryResult.getNodeCount()) {
      addWarning("applicationSettingsPerformance.validation.nodeCountValidator.toManyNodes", discoveryResult.getNodeCount(),
          testerInput.getNodeCount());
    }

    // Stored for NodeCountLicenseValidatingCommand, which must run after this step to see the
    // value.
    context.setNodeCountInServiceNow(discoveryResult.getNodeCount());

  }

  @Override
  protected String getStepName() {
    return "nodeCountValidator";
  }
}
