/*
 * Contract for picking the synchronization settings service for an entity type.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

public interface SynchronizationSettingsServiceStrategy {
    SynchronizationSettingsService getService(SnowEntityDefinitionType type);
}
