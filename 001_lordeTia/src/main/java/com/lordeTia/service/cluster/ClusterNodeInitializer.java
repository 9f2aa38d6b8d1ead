package com.lordeTia.service.cluster;

/**
 * Called once per node id with the installation's name.
 */
public interface ClusterNodeInitializer {

    /**
     * Creates or updates Cluster Node in the configuration database.
     *
     * @param clusterNodeId cluster node's id
     * @param installationName installation name
     */
    void init(String clusterNodeId, String installationName);
}
