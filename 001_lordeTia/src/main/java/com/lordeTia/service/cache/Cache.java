/*
 * Enum mapping each constant to a CacheService cache name; only the index cache.
 */
package com.lordeTia.service.cache;

public enum Cache {

    INDEXES(CacheService.INDEX_CACHE_NAME);

    final String name;

    Cache(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
