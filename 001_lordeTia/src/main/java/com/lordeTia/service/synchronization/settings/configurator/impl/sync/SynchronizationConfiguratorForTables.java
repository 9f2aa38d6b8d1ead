/*
 * Binds the common synchronization configuration to TABLE objects, keeping the default hook with
 * no type-specific fields.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.sync;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import org.springframework.stereotype.Component;

@Component
public class SynchronizationConfiguratorForTables extends AbstractSynchronizationConfigurator {

    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        return SnowEntityDefinitionType.TABLE;
    }

}
