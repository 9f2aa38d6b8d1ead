package com.lordeTia.service.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Cluster Nodes.
 */
public class ClusterNodes extends ArrayList<ClusterNode> {

    public ClusterNodes(int initialCapacity) {
        super(initialCapacity);
    }

    public ClusterNodes() {
    }

    public ClusterNodes(Collection<? extends ClusterNode> c) {
        super(c);
    }

    /**
     * Finds and returns a ClusterNode based on Id.
     * @param clusterNodeId cluster node's id
     * @return ClusterNode or null if not found
     */
    public ClusterNode findByClusterNodeId(final String clusterNodeId) {
        // Returns the first match. A null id matches a node whose id is also null.
        for(ClusterNode clusterNode : this) {
            if (Objects.equals(clusterNodeId, clusterNode.clusterNodeId())) {
                return clusterNode;
            }
        }
        return null;
    }

    /**
     * Returns a collection of Cluster Nodes whose scheduler is started.
     * 
     * @return collection of Cluster Nodes whose scheduler is started.
     */
    public ClusterNodes getAliveNodes() {
        // Filters on isSchedulerStarted, not on isAlive. This list is what ClusterJob uses to
        // decide whether another node's scheduler is running.
        return stream()
                .filter(ClusterNode::isSchedulerStarted)
                .collect(Collectors.toCollection(ClusterNodes::new));
    }

    /**
     * Removes every node with an equal id. A null id removes the nodes whose id is null.
     */
    public ClusterNodes getAllExcept(final String clusterNodeId) {
        return stream()
                .filter(cNode -> !Objects.equals(cNode.clusterNodeId(), clusterNodeId))
                .collect(Collectors.toCollection(ClusterNodes::new));
    }

    @Override
    public String toString() {
        // One line per node, each ending in a newline. An empty list gives "".
        StringBuilder sb = new StringBuilder();
        for(ClusterNode clusterNode : this) {
            sb.append(clusterNode).append("\n");
        }
        return sb.toString();
    }
}
