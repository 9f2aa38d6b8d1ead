/*
 * Contract for turning a metrics store, a list of minute values and a description into Data, whose
 * getters return report text.
 */
package com.lordeTia.mirrordb.metrics;

import java.util.Map;

public interface MirrorDaoMetricsProvider {

    Data provide(MirrorDaoMetrics mirrorDaoMetrics, int[] minutes, String description);

    interface Data {
        String getAllGroupsMetrics();

        Map<String, String> getImportantPerGroup();

        Map<String, String> getImportantPerGroupAverages();

        String allMetricsAsText();
    }
}
