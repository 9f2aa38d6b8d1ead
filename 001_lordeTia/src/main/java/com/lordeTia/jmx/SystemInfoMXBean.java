/*
 * JMX interface whose getters appear as read-only attributes describing the installation.
 */
package com.lordeTia.jmx;

public interface SystemInfoMXBean {

    String getVersion();

    String getLicense();

    String getOperatingSystem();

    String getClusterId();

    String getInstallationName();

    String getInfo();

}
