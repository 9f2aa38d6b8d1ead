/*
 * Reports a connection pool's connection counts by state and its maximum size.
 */
package com.lordeTia.mirrordb.monitoring;

public interface DbPoolMonitor {

    int getPooledConnectionsCount();

    int getIdleConnectionsCount();

    int getBusyConnectionsCount();

    int getPendingConnectionsCount();

    int getMaxPoolSize();
}
