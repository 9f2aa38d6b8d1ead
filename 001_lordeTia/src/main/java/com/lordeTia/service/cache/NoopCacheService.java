/*
 * Fulfils the CacheService contract without storing anything. Writes and evictions do nothing,
 * list reads return new empty lists, and single-object reads return null. Both get lookups just
 * run the supplier, so callers make the same calls whether caching is on or off.
 */
package com.lordeTia.service.cache;

import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.SncDataTypeMap;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.dto.snc.ViewList;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.cache.Cache;

/**
 * Implementation of {@link CacheService} that does nothing.
 *
 * @see CacheService
 */
public class NoopCacheService implements CacheService {

    @Override
    public void evictTableColumnsFromCache(String tableName) {
        // Routes through evict like the real service does, and evict here does nothing.
        evict("tableCache", tableName);
    }

    @Override
    public void evict(String cacheName, String objectName) {
        // no-op
    }

    @Override
    public void clearAllCaches() {
        // no-op
    }

    @Override
    public void clearCache(String name) {
        // no-op
    }

    @Override
    public void cacheTables(TableList tables) {
        // no-op
    }

    @Override
    public TableList getTables(List<String> tableNames) {
        // A new empty list on each call, so callers may add to it without affecting later calls.
        return new TableList();
    }

    @Override
    public void cacheViews(List<View> views) {
        // no-op
    }

    @Override
    public ViewList getViews(List<String> names) {
        return new ViewList();
    }

    @Override
    public void evictView(String name) {
        // no-op
    }

    @Override
    public void cacheDataTypes(SncDataTypeMap dataTypes) {
        // no-op
    }

    @Override
    public SncDataTypeMap getDataTypes() {
        // Null rather than an empty map; callers must treat it as a cache miss.
        return null;
    }

    @Override
    public void cacheSysDbObjects(TableList sysDbObjects) {
        // no-op
    }

    @Override
    public TableList getSysDbObjects() {
        return new TableList();
    }

    @Override
    public void cacheIndexes(String tableName, Indexes indexes) {
        // no-op
    }

    @Override
    public Indexes getIndexes(String tableName) {
        return null;
    }

    @Override
    public void cacheTableRotationGroups(Collection<TableRotationGroup> tableRotationGroups) {
        // no-op
    }

    @Override
    public CachedObjectWrapper<TableRotationGroup> getTableRotationGroup(String tableName) {
        return null;
    }

    @Override
    public List<CachedObjectWrapper<TableRotationGroup>> getTableRotationGroups(Collection<String> tableNames) {
        return new ArrayList<>(0);
    }

    @Override
    public boolean isClearBeforeSync() {
        // Matches the true passed as the default by CacheServiceImpl.isClearBeforeSync.
        return true;
    }

    @Override
    public CachedObjectWrapper<List<String>> cacheTableNames(Supplier<List<String>> defaultValue) {
        // Returns null without calling the supplier, whereas CacheServiceImpl returns a wrapper
        // either cached or built from the supplier's list.
        return null;
    }

    @Override
    public CachedObjectWrapper<List<String>> cacheViewNames(Supplier<List<String>> defaultValue) {
        return null;
    }

    @Override
    public Cache getCache(String name) {
        // Null, which is what the real service returns for an unknown cache name.
        return null;
    }

    @Override
    public <T> T get(String cacheName, Object key, Supplier<T> runner) {
        // The supplier runs on every call because nothing is stored, so its result is never
        // reused.
        return runner.get();
    }

    @Override
    public <T> T get(String cacheName, List<Object> keys, Supplier<T> runner) {
        return runner.get();
    }
}
