/*
 * Finds the distinct server nodes behind a target by sending repeated requests and noting which
 * node answered each one. The requestor sends the request and must leave the node id in the shared
 * capture, which is read right after each call. Requests continue until every node seen so far has
 * answered at least discoverCount times, or any node reaches discoverCountLimit. Nodes are
 * returned in the order they first answered.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.logging.LogUtils;
import com.lordeTia.ws.captures.Capture;
import com.lordeTia.ws.httpclient.NodeId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class NodeDiscovery {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final NodeDiscoveryRequestor nodeDiscoveryRequestor;
    private final Capture<NodeId> responseNodeIdCapture;
    private final int discoverCount;
    private final int discoverCountLimit;

    public NodeDiscovery(NodeDiscoveryRequestor nodeDiscoveryRequestor, Capture<NodeId> responseNodeIdCapture, int discoverCount, int discoverCountLimit) {
        // Precondition: the limit must exceed the per-node target, otherwise Spring's Assert
        // throws IllegalArgumentException.
        Assert.isTrue(discoverCountLimit > discoverCount, "DiscoveryCountLimit has to be greater than discoveryCount.");

        this.nodeDiscoveryRequestor = nodeDiscoveryRequestor;
        this.responseNodeIdCapture = responseNodeIdCapture;
        this.discoverCount = discoverCount;
        this.discoverCountLimit = discoverCountLimit;
    }

    public List<NodeId> discoverNodes(NodeDiscoveryCallback callback) {
        logger.info("Discovering nodes.");
        logger.info("DiscoveryCount: {}, DiscoveryCountLimit: {}", discoverCount, discoverCountLimit);
        // Insertion order keeps the returned list in first-answer order.
        Map<NodeId, Integer> counts = new LinkedHashMap<>();

        boolean limitReached = false;
        int sendNumber = 0;
        int greaterThanCount;
        do {
            // Reset each round because all entries are recounted below.
            greaterThanCount = 0;
            sendNumber++;
            logger.info("{}. Sending request.", sendNumber);
            callback.beforeRequestSent(sendNumber, this.nodeDiscoveryRequestor.getTargetName());
            this.nodeDiscoveryRequestor.sendRequestAndReceiveResponse();
            NodeId nodeId = responseNodeIdCapture.get();
            callback.afterResponseReceived(sendNumber, nodeId, this.nodeDiscoveryRequestor.getTargetName());
            logger.info("Got response. NodeId: {}", nodeId);

            if(!counts.containsKey(nodeId)) {
                counts.put(nodeId, 0);
            }
            counts.put(nodeId, counts.get(nodeId)+1);

            // Example with discoverCount 2 and limit 5: answers A, B, A leave A=2 and B=1, so one
            // of two nodes qualifies and the loop goes on; a further B makes both qualify and
            // stops it. Answers B, A, A, A, A, A stop on the limit with B still at 1.
            for (Map.Entry<NodeId, Integer> entry : counts.entrySet()) {
                logger.info("{} - {}", entry.getKey(), entry.getValue());

                if(entry.getValue() >= discoverCount) {
                    greaterThanCount++;
                }

                if(entry.getValue() >= discoverCountLimit) {
                    logger.info("Limit has been reached. NodeId: {}", nodeId);
                    limitReached = true;
                }
            }
            logger.info("Nodes count: {}, Nodes reached discoverCount: {}", counts.size(), greaterThanCount);
        } while (greaterThanCount < counts.size() && !limitReached);

        logger.info("Nodes discovered: {}", counts.size());
        LogUtils.ifInfoEnabled(logger, it -> {
            it.info("Nodes discovered: {}", StringUtilsExtension.join(counts.keySet(), ", "));
        });

        return new ArrayList<>(counts.keySet());
    }
}
