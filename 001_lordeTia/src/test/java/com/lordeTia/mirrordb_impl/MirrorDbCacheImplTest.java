package com.lordeTia.mirrordb_impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.service.cache.CacheServiceImpl;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;

class MirrorDbCacheImplTest {

    @Test
    void evictingATableDropsItsCachedNewestEntry() {
        MirrorDbCacheImpl cache = new MirrorDbCacheImpl(new CacheServiceImpl(
                new ConcurrentMapCacheManager(MirrorDbCacheImpl.CACHE_NAME_TABLE_NEWEST_ENTRY), null));
        cache.getNewestEntry(7L, "incident", "sys_updated_on", Conditions.empty(), () -> Optional.of("2024-01-01"));

        cache.evictTableNewestEntryCache(7L, "incident");

        assertEquals(Optional.of("2024-02-01"),
                cache.getNewestEntry(7L, "incident", "sys_updated_on", Conditions.empty(), () -> Optional.of("2024-02-01")));
    }
}
