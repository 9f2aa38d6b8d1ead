/*
 * Holds whether changing a query deletes mirrored data, plus the type codes exempt from that
 * deletion.
 */
package com.lordeTia.service.synchronization.settings.update.query;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;

public record QueryModification(boolean queryModificationDeletesData, ImmutableSet<String> queryModificationDeletesDataExclusions) {

    /**
     * A null type or a false flag returns the flag unchanged. Otherwise a listed code opts out:
     * flag true, exclusions {x}, code x gives false.
     */
    public boolean isQueryModificationDeletesData(SnowEntityDefinitionType type) {
        if (type == null || !queryModificationDeletesData) {
            return queryModificationDeletesData;
        }
        return !queryModificationDeletesDataExclusions.contains(type.getCode());
    }
}
