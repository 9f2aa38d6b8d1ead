/*
 * Caches two kinds of mirror database lookups: server info per mirror database, and the newest
 * entry of a table per query. Newest-entry keys are also recorded per mirror database and table in
 * a concurrent map. This lets one table's entries be evicted together without scanning the cache.
 * clearAll empties both named caches through CacheService.
 */
package com.lordeTia.mirrordb_impl;

import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.mirrordb.MirrorDbCache;
import com.lordeTia.service.cache.CacheService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class MirrorDbCacheImpl implements MirrorDbCache {

    public static final String CACHE_NAME_SERVER_INFO = "mirrorDb-serverInfo";
    public static final String CACHE_NAME_TABLE_NEWEST_ENTRY = "tableNewestEntryCache";

    private final CacheService cacheService;
    /**
     * Maps "<mirrorDbId>-<tableName>" to every newest-entry key requested for that table.
     * Concurrent sets let threads add keys while others evict.
     */
    private final Map<String, Set<Object>> tableNewestEntryMap = new ConcurrentHashMap<>();

    @Autowired
    public MirrorDbCacheImpl(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * Spring's caching proxy returns the stored string for the same id, so the supplier runs only
     * on a miss. A call from inside this class would bypass the proxy.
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
        // non-null. Conditions needs value equality for hits. The list itself is the cache key,
        // recorded under its table so that eviction finds it.
        Object key = List.of(String.valueOf(mirrorDbId), tableName, columnForHighestValue, conditions);
        // The key is recorded whether or not the lookup hits, and the set keeps each distinct key
        // once. String.valueOf turns a null id into "null", so the id never breaks List.of.
        tableNewestEntryMap.computeIfAbsent(composeTableKey(mirrorDbId, tableName), tableKey -> ConcurrentHashMap.newKeySet()).add(key);

        return cacheService.get(CACHE_NAME_TABLE_NEWEST_ENTRY, key, supplier);
    }

    @Override
    public void evictTableNewestEntryCache(Long mirrorDbId, String tableName) {
        String tableKey = composeTableKey(mirrorDbId, tableName);
        Set<Object> keysToEvict = tableNewestEntryMap.get(tableKey);
        Cache cache = cacheService.getCache(CACHE_NAME_TABLE_NEWEST_ENTRY);
        // When the cache is missing, nothing is evicted and the recorded keys stay. Otherwise
        // every recorded key is evicted and the table's record is dropped.
        if (keysToEvict != null && cache != null) {
            keysToEvict.forEach(cache::evict);
            tableNewestEntryMap.remove(tableKey);
        }
    }

    @Override
    public void clearAll() {
        // The recorded key map is left as it is, so later evictions may target keys no longer
        // present, and evicting an absent key has no effect.
        cacheService.clearCache(CACHE_NAME_SERVER_INFO);
        cacheService.clearCache(CACHE_NAME_TABLE_NEWEST_ENTRY);
    }

    private String composeTableKey(Long mirrorDbId, String tableName) {
        // Example: id 7 and table "task" give "7-task", and a null id gives "null-task".
        return mirrorDbId + "-" + tableName;
    }
}
