/*
 * Contract for cluster node entities, adding lookup by cluster node id string.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.cluster.ClusterNodeEntity;

public interface ClusterNodeDao extends LordeTiaBaseDao<ClusterNodeEntity> {
    ClusterNodeEntity findByClusterNodeId(String clusterNodeId);
}
