/*
 * JMX interface exposing one operation that runs the table upgrade report.
 */
package com.lordeTia.jmx.internal;

public interface ServiceNowUpgradeMXBean {

    void serviceNowUpgradeChangeDetector();

}
