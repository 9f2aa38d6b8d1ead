/*
 * JMX management interface exposing a mirror-database response-time report as an operation.
 */
package com.lordeTia.jmx;

public interface StatsMXBean {

    String computeMirrorDbResponseTime();

}
