package com.lordeTia.domain.cluster;

/**
 * Role of a cluster node: the active node runs the schedulers, passive nodes keep them in standby.
 */
public enum ClusterNodeType {
    ACTIVE,
    PASSIVE
}
