/*
 * Supplies this node's cluster id; ClusterJob accepts any implementation through its constructor.
 */
package com.lordeTia.service.cluster;

public interface ClusterNodeIdAccessor {

    /**
     * @return ClusterNodeId.
     */
    String getClusterNodeId();
}
