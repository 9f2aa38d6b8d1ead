/*
 * Decides whether delete-strategy debug logging applies to a synchronization by looking up its
 * entity id in a comma-separated id list from configuration; an unset property or a null entity id
 * gives false.
 */
package com.lordeTia.service.logging;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DeleteStrategyLogging {
    @Value("${lordeTia.activityLog.debugDeleteStrategy:}")
    private String ids;

    public boolean isEnabled(SynchronizationEntity sync) {
        if (ids != null && !"".equals(ids) && sync != null && sync.getEntityId() != null) {
            Set<String> idSet = StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(ids);
            // The list is re-parsed on every call, and the entity id is matched by its toString
            // form against the parsed values.
            return idSet.contains(sync.getEntityId().toString());
        } else
            return false;
    }
}
