package com.lordeTia.service.cache;

import com.lordeTia.service.strategy.GenericStrategy;

/**
 * Abstraction of a service that is responsible for clearing a specific ServiceNow object from {@link CacheService}.
 *
 * @see CacheService
 */
public interface SncObjectCache extends GenericStrategy {

    /**
     * Evict a specific record from the cache by name.
     *
     * @param objectName of the object to evict from the cache
     */
    void evict(String objectName);

}
