/*
 * Forwards each node discovery request and response to the async notification service as info
 * messages of the performance-settings validation process, so progress is visible while discovery
 * runs.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.ws.httpclient.NodeId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AsyncLoggingNodeDiscoveryCallback extends NodeDiscoveryCallback {

    @Autowired
    private AsyncNotificationService asyncNotificationService;

    /**
     * The attempt number counts from 1 and is passed with the target name as message arguments.
     */
    @Override
    public void beforeRequestSent(int attempt, String targetName) {
        asyncNotificationService.addInfoMessage(AsyncProcessType.VALIDATE_PERFORMANCE_SETTINGS, "application.performanceValidation.nodesDiscovery.discoveryNodes.beforeRequestSent", attempt, targetName);
    }

    /**
     * The responding node id is placed between the attempt and the target name.
     */
    @Override
    public void afterResponseReceived(int attempt, NodeId nodeId, String targetName) {
        asyncNotificationService.addInfoMessage(AsyncProcessType.VALIDATE_PERFORMANCE_SETTINGS, "application.performanceValidation.nodesDiscovery.discoveryNodes.afterResponseReceived", attempt, nodeId, targetName);
    }
}
