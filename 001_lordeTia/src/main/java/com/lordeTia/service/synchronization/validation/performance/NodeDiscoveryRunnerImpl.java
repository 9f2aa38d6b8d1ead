/*
 * Runs NodeDiscovery with the configured per-node and limit counts inside the context provided by
 * the callback. The node list, or any exception, is wrapped into a NodeDiscoveryResult. The
 * shorter overloads delegate with a no-op callback and a null instance.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.ws.captures.Capture;
import com.lordeTia.ws.captures.ThreadLocalNodeIdCapture;
import com.lordeTia.ws.httpclient.NodeId;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class NodeDiscoveryRunnerImpl implements NodeDiscoveryRunner {

    @Value("${lordeTia.settings.nodeDiscovery.discoverCount}")
    private int discoverCount;

    /**
     * Must be greater than discoverCount; otherwise NodeDiscovery's constructor throws and the
     * result holds that exception.
     */
    @Value("${lordeTia.settings.nodeDiscovery.discoverCountLimit}")
    private int discoverCountLimit;

    @Override
    public NodeDiscoveryResult discoverNodes(ServiceNowContextCallback serviceNowContextCallback) {
        return discoverNodes(serviceNowContextCallback, new NodeDiscoveryCallback());
    }

    @Override
    public NodeDiscoveryResult discoverNodes(ServiceNowContextCallback serviceNowContextCallback, NodeDiscoveryCallback callback) {
        return discoverNodes(serviceNowContextCallback, callback, null);
    }

    @Override
    public NodeDiscoveryResult discoverNodes(ServiceNowContextCallback serviceNowContextCallback, NodeDiscoveryCallback callback, String instance) {
        try {
            return serviceNowContextCallback.runInServiceNowContext(ctx -> {
                Capture<NodeId> responseNodeIdCapture = null;
                try {
                    // The capture must be a ThreadLocalNodeIdCapture; any other type fails with
                    // ClassCastException, which ends up in the returned result.
                    responseNodeIdCapture = ctx.getResponseNodeIdCapture();

                    // keep captured node ids across the repeated discovery requests
                    ((ThreadLocalNodeIdCapture)responseNodeIdCapture).disableCleanup();

                    NodeDiscovery nodeDiscovery = new NodeDiscovery(
                            ctx.getNodeDiscoveryRequestor(),
                            responseNodeIdCapture,
                            discoverCount,
                            discoverCountLimit
                    );
                    List<NodeId> nodeIds = nodeDiscovery.discoverNodes(callback);
                    return new NodeDiscoveryResult(nodeIds);
                } finally {
                    // Cleanup is re-enabled and run whether discovery succeeded or threw.
                    if(responseNodeIdCapture != null) {
                        ((ThreadLocalNodeIdCapture)responseNodeIdCapture).enableCleanup();
                        responseNodeIdCapture.cleanup();
                    }
                }
            }, instance);
        } catch (Exception e) {
            //any exception
            return new NodeDiscoveryResult(e);
        }
    }
}
