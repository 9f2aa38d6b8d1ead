package com.lordeTia.service.cluster;

/**
 * Holder of clusterNodeId.
 */
public class ClusterNodeIdHolder {

    /**
     * Cluster node's id.
     */
    public static String CLUSTER_NODE_ID = null;

}
