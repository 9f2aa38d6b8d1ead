/*
 * Shared bean names for the mirror DAO metrics beans; the global name is used to fetch that bean
 * by name from each mirror DB context.
 */
package com.lordeTia.mirrordb.config;

public class Constants {
    public static final String GLOBAL_MIRROR_DAO_METRICS_BEAN_NAME = "embeddedMirrorDaoMetrics";
    public static final String PER_ID_MIRROR_DAO_METRICS_BEAN_NAME = "embeddedMirrorDaoMetricsPerId";
}
