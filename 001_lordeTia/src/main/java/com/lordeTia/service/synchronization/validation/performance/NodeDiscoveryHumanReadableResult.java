/*
 * Turns a node discovery result into a user-facing test result carrying the node count. An
 * exception, or a result without a node list, becomes an error message. Otherwise a success
 * message is built from the count, the base URL and the support email. A warning is added when
 * more nodes were found than the active license allows.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.features.NodeCount;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.web.wizard.datatest.TestResult;
import com.lordeTia.ws.httpclient.NodeId;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class NodeDiscoveryHumanReadableResult {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MessageSourceAccessor messages;

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Autowired
    private Features features;

    @Autowired
    private LicenseService licenseService;

    public NodeDiscoveryTestResult processResult(NodeDiscoveryRunner.NodeDiscoveryResult nodeDiscoveryResult) {
        TestResult testResult;
        Optional<List<NodeId>> nodeIds = nodeDiscoveryResult.getNodeIds();
        Optional<Exception> e = nodeDiscoveryResult.getException();

        // Stays 0 when discovery failed before nodes were counted.
        int nodeCount = 0;
        // An exception is checked before the node list.
        if(e.isPresent()) {
            testResult = processException(e.get());
        }
        else if(nodeIds.isEmpty()) {
            testResult = processException(new LordeTiaException("Did not find any node but no error was thrown."));
        }
        else {
            try {
                // The count is set first, so if a later message or license lookup throws, the
                // error result still carries it.
                nodeCount = nodeIds.get().size();
                String supportEmail = messages.getMessage("application.email.support");
                Object[] attrs = new Object[] {nodeCount, baseUrlProvider.getValue(), supportEmail};

                List<String> warnings = new ArrayList<>();
                NodeCount nodeCountLicense = new NodeCount(features, licenseService.getActiveLicenseType());
                // A licensed value of 0 never warns. Example: license value 2 and 4 nodes found
                // gives a warning with arguments 2 and 4.
                if(nodeCountLicense.getValue() != 0 && nodeCount > nodeCountLicense.getValue()) {
                    warnings.add(messages.getMessage("application.performanceValidation.nodesDiscovery.suggestionPerformBetter", new Object[] {nodeCountLicense.getValue(), nodeCount}));
                }
                testResult = TestResult.createSuccessTestResult(messages.getMessage("application.performanceValidation.nodesDiscovery.success", attrs), warnings);
            } catch (Exception ex) {
                testResult = processException(ex);
            }
        }
        return new NodeDiscoveryTestResult(testResult, nodeCount);
    }

    private TestResult processException(Exception e) {
        logger.info("Failed to discover nodes.", e);
        // The exception's message goes into the failure text as its only argument.
        return TestResult.createErrorTestResult(messages.getMessage("application.performanceValidation.nodesDiscovery.failure", new Object[] {e.getMessage()}));
    }
}
