/*
 * Read-only JMX view of a thread pool executor. Each getter forwards to the wrapped executor at
 * call time, so readings are live rather than snapshots. After construction, init registers this
 * instance in the platform MBean server under a name built from mxBeanName.
 */
package com.lordeTia.jmx.threadPool;

import com.lordeTia.service.mirror.replication.async.MonitoringThreadPoolTaskExecutor;

import jakarta.annotation.PostConstruct;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Bean that exposes custom thread pool management information.
 * It is registered in the platform MBean server as "LordeTia:name=&lt;mxBeanName&gt;,type=threadPool".
 * </p>
 */
public class MonitoringThreadPoolMXBeanImpl implements MonitoringThreadPoolMXBean {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Inserted unquoted into the ObjectName, so a comma, colon or equals sign in it makes the name
     * malformed.
     */
    private final String mxBeanName;
    private final MonitoringThreadPoolTaskExecutor monitoringThreadPoolTaskExecutor;

    public MonitoringThreadPoolMXBeanImpl(MonitoringThreadPoolTaskExecutor monitoringThreadPoolTaskExecutor, String mxBeanName) {
        this.monitoringThreadPoolTaskExecutor = monitoringThreadPoolTaskExecutor;
        this.mxBeanName = mxBeanName;
    }


    @Override
    public int getActiveCount() {
        return monitoringThreadPoolTaskExecutor.getActiveCount();
    }

    @Override
    public int getPoolSize() {
        return monitoringThreadPoolTaskExecutor.getPoolSize();
    }

    @Override
    public int getCorePoolSize() {
        return monitoringThreadPoolTaskExecutor.getCorePoolSize();
    }

    @Override
    public int getMaxPoolSize() {
        return monitoringThreadPoolTaskExecutor.getMaxPoolSize();
    }

    @Override
    public int getPendingCount() {
        return monitoringThreadPoolTaskExecutor.getPendingCount();
    }

    @Override
    public String getThreadNamePrefix() {
        return monitoringThreadPoolTaskExecutor.getThreadNamePrefix();
    }

    /**
     * Runs once after construction. Any failure, such as a malformed name or a name already
     * registered, is caught and logged at info level, so startup goes on without the bean being
     * registered.
     */
    @PostConstruct
    public void init() {
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // Because the interface name ends in MXBean, the server exposes the getters as
            // read-only attributes such as ActiveCount and PoolSize.
            mBeanServer.registerMBean(this, ObjectName.getInstance("LordeTia:name=" + mxBeanName + ",type=threadPool"));
        } catch (Exception e) {
            logger.info("Failed to initialize MBean.", e);
        }
    }
}
