/*
 * Finds the SynchronizationSettingsService for an entity type. It delegates to the shared Strategy
 * component, passing the type and the service interface as the class to resolve.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.strategy.Strategy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SynchronizationSettingsServiceStrategyImpl implements SynchronizationSettingsServiceStrategy {

    @Autowired
    private Strategy strategy;

    @Override
    public SynchronizationSettingsService getService(SnowEntityDefinitionType type) {
        return strategy.find(type, SynchronizationSettingsService.class);
    }
}
