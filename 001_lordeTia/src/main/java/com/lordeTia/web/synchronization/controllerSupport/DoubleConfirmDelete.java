/*
 * Holds the set of entity definition types whose deletion requires a second confirmation, filled
 * from a comma-separated configuration property. enabled only tests membership, so before the
 * setter runs, or when the property is empty, it returns false for every type.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.util.StringUtilsExtension;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DoubleConfirmDelete {
    private ImmutableSet<SnowEntityDefinitionType> doubleConfirmDeleteSyncTypes = ImmutableSet.of();

    public boolean enabled(SnowEntityDefinitionType type) {
        return doubleConfirmDeleteSyncTypes.contains(type);
    }

    @Value("${lordeTia.doubleConfirmDelete:}")
    public void setDoubleConfirmDeleteSyncTypes(String doubleConfirmDeleteSyncTypes) {
        // Values are trimmed and empty entries dropped. Codes are matched ignoring case,
        // unrecognised codes are silently discarded, and repeated codes collapse into one set
        // entry.
        this.doubleConfirmDeleteSyncTypes = StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(doubleConfirmDeleteSyncTypes)
                .stream()
                .filter(SnowEntityDefinitionType::isValidValueOfByCodeCaseIgnoring)
                .map(SnowEntityDefinitionType::valueOfByCodeCaseIgnoring)
                .collect(ImmutableSet.toImmutableSet());
    }
}
