/*
 * Reads the query-modification settings from Spring properties and packages them into a
 * QueryModification on each call.
 */
package com.lordeTia.service.synchronization.settings.update.query;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.util.StringUtilsExtension;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class QueryModificationConfig {
    /**
     * Defaults to true when the property is absent.
     */
    @Value("${lordeTia.queryModification.deleteData:true}")
    private boolean queryModificationDeletesData;

    /**
     * Starts empty so the value is never null even if the setter is not called.
     */
    private ImmutableSet<String> queryModificationDeletesDataExclusions = ImmutableSet.of();

    public QueryModification getQueryModification() {
        return new QueryModification(queryModificationDeletesData, queryModificationDeletesDataExclusions);
    }

    /**
     * Spring injects the comma-separated property, defaulting to empty. It is turned into a set of
     * trimmed, non-empty values.
     */
    @Value("${lordeTia.queryModification.deleteData.exclusions:}")
    public void setQueryModificationDeletesDataExclusions(String csv) {
        this.queryModificationDeletesDataExclusions = StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(csv);
    }
}
