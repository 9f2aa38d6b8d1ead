/*
 * Publishes installation details over JMX as read-only attributes. The version comes from the
 * applicationVersion property. License, operating system, cluster id, installation name and the
 * combined info text are each fetched from SystemInfoProvider on every read, so this class keeps
 * no copy of them.
 */
package com.lordeTia.jmx;

import com.lordeTia.service.logs.SystemInfoProvider;

import jakarta.annotation.PostConstruct;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SystemInfoMXBeanImpl implements SystemInfoMXBean {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${applicationVersion}")
    private String lordeTiaVersion;

    private final SystemInfoProvider systemInfoProvider;

    @Autowired
    public SystemInfoMXBeanImpl(SystemInfoProvider systemInfoProvider) {
        this.systemInfoProvider = systemInfoProvider;
    }

    @Override
    public String getVersion() {
        return lordeTiaVersion;
    }

    @Override
    public String getLicense() {
        return systemInfoProvider.getLicense();
    }

    @Override
    public String getOperatingSystem() {
        return systemInfoProvider.getOperatingSystem();
    }

    @Override
    public String getClusterId() {
        return systemInfoProvider.getClusterId();
    }

    @Override
    public String getInstallationName() {
        return systemInfoProvider.getInstallationName();
    }

    @Override
    public String getInfo() {
        // Passes true for both flags of gather and returns the result's toString as one text
        // block.
        return systemInfoProvider.gather(true, true).toString();
    }

    /**
     * Registration happens once after construction; if it fails the error is only logged at info,
     * and the attributes are then not visible over JMX.
     */
    @PostConstruct
    public void init() {
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            mBeanServer.registerMBean(this, ObjectName.getInstance("LordeTia:type=SystemInfo"));
        } catch (Exception e) {
            logger.info("Failed to initialize MBean.", e);
        }
    }

}
