package com.lordeTia.mirrordb_impl;

import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.mirrordb.MirrorDbCache;
import com.lordeTia.service.cache.CacheService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class MirrorDbCacheImpl implements MirrorDbCache {

    public static final String CACHE_NAME_SERVER_INFO = "mirrorDb-serverInfo";
    public static final String CACHE_NAME_TABLE_NEWEST_ENTRY = "tableNewestEntryCache";

    private final CacheService cacheService;
    private final Map<String, Set<String>> tableNewestEntryMap = new HashMap<>();

    @Autowired
    public MirrorDbCacheImpl(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * Cached per mirrorDbId only. The supplier runs on a miss and is not part of the key.
     */
    @Cacheable(cacheNames = CACHE_NAME_SERVER_INFO, key = "'methodName_' + #mirrorDbId")
    @Override
    public String serverInfo(Long mirrorDbId, Supplier<String> supplier) {
        return supplier.get();
    }

    @Override
    public Optional<Object> getNewestEntry(
            Long mirrorDbId,
            String tableName,
            String columnForHighestValue,
            Conditions conditions,
            Supplier<Optional<Object>> supplier
    ) {
        // List.of rejects nulls, so tableName, columnForHighestValue and conditions must be
        // non-null. Conditions needs value equality for hits.
        List<Object> keyParams = List.of(String.valueOf(mirrorDbId), tableName, columnForHighestValue, conditions);

        return cacheService.get(CACHE_NAME_TABLE_NEWEST_ENTRY, keyParams, supplier);
    }

    @Override
    public void evictTableNewestEntryCache(Long mirrorDbId, String tableName) {
        // Eviction only removes keys recorded under "id-table", e.g. "7-users". A table with no
        // recorded keys is a no-op.
        String tableKey = composeTableKey(mirrorDbId, tableName);
        Set<String> keysToEvict = tableNewestEntryMap.get(tableKey);
        if (keysToEvict != null) {
            keysToEvict.forEach(key -> cacheService.evict(CACHE_NAME_TABLE_NEWEST_ENTRY, key));
            tableNewestEntryMap.remove(tableKey);
        }
    }

    @Override
    public void clearAll() {
        // Clears both caches for every mirror DB.
        cacheService.clearCache(CACHE_NAME_SERVER_INFO);
        cacheService.clearCache(CACHE_NAME_TABLE_NEWEST_ENTRY);
    }

    private String composeTableKey(Long mirrorDbId, String tableName) {
        return mirrorDbId + "-" + tableName;
    }
}
