/*
 * Runs node discovery inside a context supplied by the caller and reports either the discovered
 * nodes or the failure. The overloads add a progress callback and then an instance.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.ws.httpclient.NodeId;

import java.util.List;
import java.util.Optional;

public interface NodeDiscoveryRunner {

    NodeDiscoveryResult discoverNodes(ServiceNowContextCallback serviceNowContextCallback);

    NodeDiscoveryResult discoverNodes(ServiceNowContextCallback serviceNowContextCallback, NodeDiscoveryCallback callback);

    NodeDiscoveryResult discoverNodes(ServiceNowContextCallback serviceNowContextCallback, NodeDiscoveryCallback callback, String instance);

    /**
     * Each public constructor fills one side; a null argument leaves both optionals empty.
     */
    class NodeDiscoveryResult {

        final Optional<List<NodeId>> nodeIds;
        final Optional<Exception> exception;

        public NodeDiscoveryResult(List<NodeId> nodeIds) {
            this(nodeIds, null);
        }

        public NodeDiscoveryResult(Exception exception) {
            this(null, exception);
        }

        /**
         * Nulls become Optional.empty, so callers test presence instead of null.
         */
        private NodeDiscoveryResult(List<NodeId> nodeIds, Exception exception) {
            this.nodeIds = nodeIds == null ? Optional.empty() : Optional.of(nodeIds);
            this.exception = exception == null ? Optional.empty() : Optional.of(exception);
        }

        public Optional<List<NodeId>> getNodeIds() {
            return nodeIds;
        }

        public Optional<Exception> getException() {
            return exception;
        }
    }
}
