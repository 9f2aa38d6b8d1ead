/*
 * Evicts table entries from tableCache by name through CacheService. It claims the table,
 * attachment, archive and archive attachment entity types, plus every member of the backup set, so
 * one evictor serves all of them.
 */
package com.lordeTia.service.cache;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for evicting tables from {@link CacheService}.
 * Handles a variety of {@link SnowEntityDefinitionType}.
 *
 * @see CacheService
 */
@Component
public class SncTableCache implements SncObjectCache {

    @Autowired
    private CacheService cacheService;

    @Override
    public void evict(String objectName) {
        cacheService.evict("tableCache", objectName);
    }

    @Override
    public boolean supports(Object type) {
        // Any type that is neither one of these four constants nor in
        // BACKUP_AND_BACKUP_ATTACHMENT_SET returns false.
        return type == SnowEntityDefinitionType.TABLE
                || type == SnowEntityDefinitionType.ATTACHMENT
                || type == SnowEntityDefinitionType.ARCHIVE
                || type == SnowEntityDefinitionType.ARCHIVE_ATTACHMENT
                || SnowEntityDefinitionType.BACKUP_AND_BACKUP_ATTACHMENT_SET.contains(type);
    }

}
