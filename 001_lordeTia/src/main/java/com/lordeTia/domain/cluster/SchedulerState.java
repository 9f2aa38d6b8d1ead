package com.lordeTia.domain.cluster;

/**
 * State of a node's synchronization scheduler as the node reports it at check-in.
 */
public enum SchedulerState {
    RUNNING,
    STANDBY
}
