/*
 * Strategy that applies extra options from an OptionsForm to a synchronization entity.
 * ConfigurationContext carries further input, here the optional mirror file-system database type.
 */
package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.strategy.GenericStrategy;
import com.lordeTia.web.synchronization.form.OptionsForm;

import java.util.Optional;

public interface SyncOptionsConfigurator extends GenericStrategy {

    /**
     * Configures additional options
     */
    void configure(SynchronizationEntity syncEntity, OptionsForm form, ConfigurationContext configurationContext);

    record ConfigurationContext(Optional<DatabaseType> mirrorFsType) { }
}
