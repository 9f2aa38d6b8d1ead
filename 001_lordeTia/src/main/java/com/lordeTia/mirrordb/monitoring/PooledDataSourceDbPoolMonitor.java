/*
 * Reads live connection statistics from the c3p0 pooled data source injected under the mirror data
 * source qualifier. Each count getter asks the pool on every call, with nothing cached. When c3p0
 * throws a SQLException, the failure is logged at info level and the getter returns 0, so a zero
 * may mean either an empty pool or a failed read. The maximum pool size is a configured value of
 * the pool and is read without error handling.
 */
package com.lordeTia.mirrordb.monitoring;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A monitor for C3P0 connection pool implementation.
 */
@Component
public class PooledDataSourceDbPoolMonitor implements DbPoolMonitor {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    @Qualifier("mirrorDataSource")
    private ComboPooledDataSource comboPooledDataSource;

    @Override
    public int getPooledConnectionsCount() {
        try {
            return comboPooledDataSource.getNumConnections();
        }
        catch (SQLException e) {
            logger.info("Failed to get a number of pooled connections.", e);
        }
        return 0;
    }

    @Override
    public int getIdleConnectionsCount() {
        try {
            return comboPooledDataSource.getNumIdleConnections();
        }
        catch (SQLException e) {
            logger.info("Failed to get a number of idle connections.", e);
        }
        return 0;
    }

    @Override
    public int getBusyConnectionsCount() {
        try {
            return comboPooledDataSource.getNumBusyConnections();
        }
        catch (SQLException e) {
            logger.info("Failed to get a number of busy connections.", e);
        }
        return 0;
    }

    @Override
    public int getPendingConnectionsCount() {
        try {
            // Counts tasks queued in c3p0's helper thread pool.
            return comboPooledDataSource.getThreadPoolNumTasksPending();
        }
        catch (SQLException e) {
            logger.info("Failed to get a number of tasks waiting for a free connection.", e);
        }
        return 0;
    }

    @Override
    public int getMaxPoolSize() {
        return comboPooledDataSource.getMaxPoolSize();
    }
}
