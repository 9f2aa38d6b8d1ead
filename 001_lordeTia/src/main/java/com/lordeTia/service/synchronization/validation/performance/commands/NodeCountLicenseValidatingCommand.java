/*
 * Checks the configured node count against the active license's limit, then compares that limit
 * with the node count found earlier by discovery.
 */
package com.lordeTia.service.synchronization.validation.performance.commands;

import com.lordeTia.service.features.Features;
import com.lordeTia.service.features.NodeCount;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.service.synchronization.validation.performance.PerformanceTesterContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NodeCountLicenseValidatingCommand extends AbstractPerformanceCommand {

  @Autowired
  private Features features;

  @Autowired
  private LicenseService licenseService;

  @Override
  protected void test(PerformanceInfo testerInput, PerformanceTesterContext context) {
    // The limit depends on both the feature set and the active license type, so it is worked out
    // on each run.
    NodeCount nodeCount = new NodeCount(features, licenseService.getActiveLicenseType());
    NodeCount.ComplyResult complyResult = nodeCount.compliesWithLicense(testerInput.getNodeCount());
    Integer maxNodeCountInLicense = complyResult.getMaxNodeCountInLicense();

    // One of the two license messages is always added, each carrying the license maximum.
    if (complyResult.isComplies()) {
      addInfo("applicationSettingsPerformance.validation.nodeCountLicenseValidator.success", maxNodeCountInLicense);
    } else {
      addWarning("applicationSettingsPerformance.validation.nodeCountLicenseValidator.failure", maxNodeCountInLicense);
    }

    // The suggestion needs a stored discovered count, a non-zero license maximum and a discovered
    // count above it. For example, a maximum of 4 and 6 nodes found gives a warning with (4, 6).
    // If discovery has not run, the count is null and the check is skipped.
    if (context.getNodeCountInServiceNow() != null && maxNodeCountInLicense != 0 &&
        context.getNodeCountInServiceNow() > maxNodeCountInLicense) {

      addWarning("application.performanceValidation.nodesDiscovery.suggestionPerformBetter",
          maxNodeCountInLicense, context.getNodeCountInServiceNow());
    }
  }

  @Override
  protected String getStepName() {
    return "nodeCountLicenseValidator";
  }
}
