/*
 * Holds the sync ids, read from a comma-separated property, for which a failing records request
 * may be skipped.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.util.StringUtilsExtension;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SkipFailingGetRecords {

    private ImmutableSet<Long> syncIds;

    public boolean enabled(Long syncId) {
        // A null sync id is never skipped.
        if (syncId == null) return false;
        if (syncIds.isEmpty()) return false;
        return syncIds.contains(syncId);
    }

    /**
     * Each value from the property is parsed with Long.parseLong, so a non-numeric entry makes
     * injection fail with NumberFormatException.
     */
    @Value("${lordeTia.debug.skipFailingGetRecordsSyncIds:}")
    public void setSkipFailingGetRecords(String skipFailingGetRecords) {
        this.syncIds = StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(skipFailingGetRecords)
            .stream()
            .map(Long::parseLong)
            .collect(ImmutableSet.toImmutableSet());
    }
}
