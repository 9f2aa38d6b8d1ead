package com.lordeTia.service.cluster;

import com.lordeTia.domain.cluster.ClusterNodeType;
import com.lordeTia.domain.cluster.SchedulerState;

/**
 * Cluster node related methods.
 */
public interface ClusterService {

    /**
     * Saves new quartzId of the scheduler for a cluster node.
     *
     * @param clusterNodeId cluster node's id
     * @param quartzId new quartzId
     */
    void updateQuartzId(String clusterNodeId, String quartzId);

    /**
     * Saves new cluster node type.
     *
     * @param clusterNodeId cluster node's id
     * @param type new type
     */
    void updateType(String clusterNodeId, ClusterNodeType type);

    /**
     * Loads nodes.
     *
     * @return nodes.
     */
    ClusterNodes getNodes();

    /**
     * Checks in a cluster node.
     *
     * @param clusterNodeId cluster node's id
     * @param state checked in scheduler's state
     */
    void checkIn(String clusterNodeId, SchedulerState state);

    /**
     * Counts and returns checked in Quartz schedulers.
     *
     * @return count of checked in Quartz schedulers
     */
    int getCheckedInQuartzSchedulerCount();
}
