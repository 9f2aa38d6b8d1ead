/*
 * Test result that copies the success, warning and error messages from another result and adds the
 * discovered node count, which stays 0 when discovery failed before counting.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.web.wizard.datatest.TestResult;

public class NodeDiscoveryTestResult extends TestResult {

    private final int nodeCount;

    public NodeDiscoveryTestResult(TestResult testResult, int nodeCount) {
        super(testResult.getSuccessMessages(), testResult.getWarningMessages(), testResult.getErrorMessages());
        this.nodeCount = nodeCount;
    }

    public int getNodeCount() {
        return nodeCount;
    }
}
