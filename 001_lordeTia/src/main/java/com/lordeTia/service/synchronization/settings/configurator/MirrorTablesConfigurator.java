/*
 * Single-method contract that sets the mirror tables on a synchronization entity.
 */
package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

public interface MirrorTablesConfigurator {

    /**
     * Use to set mirror tables.
     */
    void configure(SynchronizationEntity syncEntity);
}
