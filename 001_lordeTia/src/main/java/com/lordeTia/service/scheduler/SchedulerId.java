/*
 * Names for the separate schedulers used by the service. The class is abstract and holds only
 * string constants, so it is never instantiated.
 */
package com.lordeTia.service.scheduler;

public abstract class SchedulerId {
    public static final String SYNCHRONIZATION = "SynchronizationScheduler";
    public static final String CLUSTER = "ClusterScheduler";
    public static final String ASYNC_PROCESS = "AsyncProcessLordeTiaScheduler";
    public static final String SNOW_MIRROR_MONITOR = "LordeTiaMonitorScheduler";
    public static final String MAINTENANCE = "MaintenanceScheduler";
    public static final String NODE_MAINTENANCE = "NodeMaintenanceScheduler";
}
