/*
 * Single-method contract that applies a table rotation group and the sync schedules to a
 * synchronization, with the group passed as an Optional.
 */
package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;

import java.util.Optional;

/**
 * Configures rotation group and sync schedules.
 */
public interface RotationGroupAndSchedulesConfigurator {
    void configure(SynchronizationEntity sync, Optional<TableRotationGroup> rotationGroup);
}
