/*
 * Returns the static ClusterNodeIdHolder value, which is null until something assigns it.
 */
package com.lordeTia.service.cluster;

public class ClusterNodeIdAccessorImpl implements ClusterNodeIdAccessor {
    @Override
    public String getClusterNodeId() {
        return ClusterNodeIdHolder.CLUSTER_NODE_ID;
    }
}
