/*
 * Registers itself on the platform MBean server at startup and, on each JMX call, builds a text
 * report of response-time metrics for each mirror database. For each database it passes the
 * wrapper's collected metrics to that wrapper's metrics provider, limited to the
 * HumanReadableUtils.MINUTES_TO_SHOW window and labelled with the database alias.
 */
package com.lordeTia.jmx;

import com.lordeTia.metrics.utils.HumanReadableUtils;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetricsProvider;

import jakarta.annotation.PostConstruct;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatsMXBeanImpl implements StatsMXBean {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public String computeMirrorDbResponseTime() {
        StringBuilder sb = new StringBuilder();
        // Reports are appended back to back with no separator between databases; with no mirror
        // databases the result is an empty string.
        mirrorDatabases.forEach(mirrorDatabaseWrapper -> {
            MirrorDatabaseWrapper.Metrics metrics = mirrorDatabaseWrapper.metrics();
            MirrorDaoMetricsProvider mirrorDaoMetricsProvider = metrics.mirrorDaoMetricsProvider();
            MirrorDaoMetrics mirrorDaoMetrics = metrics.mirrorDaoMetrics();

            MirrorDbInfo info = mirrorDatabaseWrapper.info();
            sb.append(mirrorDaoMetricsProvider.provide(mirrorDaoMetrics, HumanReadableUtils.MINUTES_TO_SHOW, info.alias()).allMetricsAsText());
        });
        return sb.toString();
    }

    /**
     * Runs once after injection; a registration failure, such as the object name already being
     * taken, is only logged at info and does not stop the bean from starting.
     */
    @PostConstruct
    public void init() {
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            mBeanServer.registerMBean(this, ObjectName.getInstance("LordeTia:type=Stats"));
        } catch (Exception e) {
            logger.info("Failed to initialize MBean.", e);
        }
    }

}
