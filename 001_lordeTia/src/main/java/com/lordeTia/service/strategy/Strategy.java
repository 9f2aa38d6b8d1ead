/*
 * Lookup contract shared by the Spring-context and fixed-list implementations. Each method picks
 * the first GenericStrategy of the requested class whose supports accepts the given type,
 * searching either all known implementations or a caller-supplied collection.
 */
package com.lordeTia.service.strategy;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;

import java.util.Collection;

/**
 * In both implementations, find throws LordeTiaException when no implementation supports the
 * type, while findNullPermitting returns null.
 */
public interface Strategy {
    <T extends GenericStrategy> T find(Class<T> clazz);

    <T extends GenericStrategy> T find(Object type, Class<T> clazz);

    <T extends GenericStrategy> T find(Object type, Class<T> clazz, ImplementationUsage usage);

    <T extends GenericStrategy> T find(Object supportType, Collection<T> implementations, Class<T> clazz);

    <T extends GenericStrategy> T findNullPermitting(Object supportType, Class<T> clazz);

    <T extends GenericStrategy> T findNullPermitting(Object supportType, Collection<T> implementations, Class<T> clazz);

    /**
     * Both implementations pass the sync's snow object type to find with
     * SynchronizationSettingsService, so a missing match throws.
     */
    SynchronizationSettingsService findSyncSettingsService(SynchronizationEntity sync);
}
