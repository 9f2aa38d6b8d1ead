/*
 * Records either a duration or a failure under a method's name.
 */
package com.lordeTia.mirrordb.metrics;

public interface MirrorDaoMetricsAdder {

    void add(Long durationInMillis, String method);

    void addError(String method);
}
