/*
 * Resolves whether records are counted after synchronization. An explicit ENABLED or DISABLED on
 * the sync wins, and SYSTEM defers to the lordeTia.tasks.countRecordsAfterSynchronization.active
 * property.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConsistencyCheckInitializer {

    private final PropertiesAccessor propertiesAccessor;

    @Autowired
    public ConsistencyCheckInitializer(final PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    public Boolean init(final SynchronizationEntity sync) {
        if (sync.isConsistencyCheckAllowed() == Option.SYSTEM) {
            // No default value is passed here, so the result for an unset property depends on
            // PropertiesAccessor.
            return propertiesAccessor.getProperty("lordeTia.tasks.countRecordsAfterSynchronization.active", Boolean.class);
        }
        return sync.isConsistencyCheckAllowed() == Option.ENABLED;
    }
}
