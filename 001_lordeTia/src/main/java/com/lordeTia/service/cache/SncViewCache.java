/*
 * Evicts view entries from viewCache by name through CacheService, and claims only the VIEW entity
 * type.
 */
package com.lordeTia.service.cache;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for evicting views from {@link CacheService}.
 *
 * @see CacheService
 */
@Component
public class SncViewCache implements SncObjectCache {

    @Autowired
    private CacheService cacheService;

    @Override
    public void evict(String objectName) {
        // Uses the generic evict rather than evictView, so in CacheServiceImpl a null name is
        // logged at debug level instead of being ignored silently.
        cacheService.evict("viewCache", objectName);
    }


    @Override
    public boolean supports(Object type) {
        return type == SnowEntityDefinitionType.VIEW;
    }

}
