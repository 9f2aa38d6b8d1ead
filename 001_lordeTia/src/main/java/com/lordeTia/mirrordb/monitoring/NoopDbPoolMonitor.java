/*
 * Pool monitor that answers zero for every count and for the maximum size without consulting any
 * pool.
 */
package com.lordeTia.mirrordb.monitoring;

public class NoopDbPoolMonitor implements DbPoolMonitor {

    @Override
    public int getPooledConnectionsCount() {
        // Callers cannot tell these zeros from an empty pool.
        return 0;
    }

    @Override
    public int getIdleConnectionsCount() {
        return 0;
    }

    @Override
    public int getBusyConnectionsCount() {
        return 0;
    }

    @Override
    public int getPendingConnectionsCount() {
        return 0;
    }

    @Override
    public int getMaxPoolSize() {
        return 0;
    }
}
