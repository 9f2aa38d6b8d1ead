/*
 * Stores table, view, data type, index, table rotation group and name-list objects in named Spring
 * caches taken from the CacheManager and reads them back, and offers a generic compute-if-absent
 * lookup in get. Writers look up their cache by name and, when it is absent, log a warning and
 * return. Readers then return null or an empty container, or fall back to a NoOpCache through
 * getCacheNullSafe so that every read misses. Typed reads go through getValue and the
 * getSingleValue overloads, which unwrap Cache.ValueWrapper and cast without checks. Entries are
 * keyed by object name, table name or a fixed key per cache, so putting the same key twice
 * replaces the earlier entry.
 */
package com.lordeTia.service.cache;

import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.AbstractSncObjectList;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.SncDataTypeMap;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.dto.snc.ViewList;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.reflection.ReflectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.cache.support.NoOpCache;

/**
 * See {@link CacheService} and {@link CachedObjectWrapper}.
 * See properties beginning with 'lordeTia.cache'
 *
 * @see CacheService
 * @see CachedObjectWrapper
 */
public class CacheServiceImpl implements CacheService {

    private static final Logger logger = LoggerFactory.getLogger(CacheServiceImpl.class);
    /**
     * Source of every named cache; getCache returns null for names it does not know, which most
     * methods below check before use.
     */
    private final CacheManager cacheManager;
    /**
     * Only read by isClearBeforeSync.
     */
    private final PropertiesAccessor propertiesAccessor;

    public CacheServiceImpl(CacheManager cacheManager, PropertiesAccessor propertiesAccessor) {
        this.cacheManager = cacheManager;
        this.propertiesAccessor = propertiesAccessor;
    }

    @Override
    public void evictTableColumnsFromCache(String tableName) {
        // A null table name is ignored silently, unlike evict, which logs it at debug level.
        if (tableName == null) {
            return;
        }

        // tableCache holds the entries written by cacheTables, keyed by table name.
        evict("tableCache", tableName);
    }

    @Override
    public void evict(String cacheName, String objectName) {
        // The null check runs before the cache lookup, so a null name never reaches Cache.evict.
        if (objectName == null) {
            logger.debug("Object name is null -> cannot evict from cache.");
            return;
        }

        Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            logger.warn("Could not evict '{}' from cache because cache '{}' was not found.", objectName, cacheName);
            return;
        }

        logger.debug("Evicting '{}' from '{}'.", objectName, cacheName);
        cache.evict(objectName);
    }

    @Override
    public void clearAllCaches() {
        // Walks the names the manager reports and clears each of those caches; entries are removed
        // but the caches stay registered.
        Collection<String> cacheNames = cacheManager.getCacheNames();

        for (Iterator<String> cacheIterator = cacheNames.iterator(); cacheIterator.hasNext(); ) {
            String currentCacheName = cacheIterator.next();
            Cache currentCache = cacheManager.getCache(currentCacheName);

            currentCache.clear();
        }
    }

    @Override
    public void clearCache(String name) {
        Cache cache = cacheManager.getCache(name);

        if (cache != null) {
            cache.clear();
        } else {
            logger.warn("Not clearing a cache '{}' because it does not exist.", name);
        }
    }

    @Override
    public void cacheTables(TableList tables) {
        // Each table is stored under its own name by cacheSncObjects, so getTables can fetch them
        // one by one.
        cacheSncObjects("tableCache", tables);
    }

    @Override
    public TableList getTables(List<String> tableNames) {
        // Passing true makes getValue gather each hit into a new collection when TableList is a
        // Collection, skipping names not in the cache; e.g. names [a, b] with only a cached yield
        // a list holding just a.
        return getValue("tableCache", tableNames, TableList.class, true);
    }

    @Override
    public void cacheViews(List<View> views) {
        Cache cache = cacheManager.getCache("viewCache");
        if (cache == null) {
            logger.warn("Could not cache {} because cache '{}' was not found.", View.class.getSimpleName(), "viewCache");
            return;
        }

        // Keyed by view name; a later view with the same name replaces the earlier one.
        for(View view : views) {
            cache.put(view.getName(), view);
        }
    }

    /**
     * Shared writer for name-keyed lists: each element is put under getName(), so that name is the
     * key later reads and evictions must use.
     */
    private void cacheSncObjects(String cacheName, AbstractSncObjectList<?> objects) {
        Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            logger.warn("Could not cache {} because cache '{}' was not found.", objects.getClass().getSimpleName(), cacheName);
            return;
        }

        for(AbstractSncObject object : objects) {
            cache.put(object.getName(), object);
        }
    }

    @Override
    public ViewList getViews(List<String> names) {
        // Falls back to a NoOpCache, so a missing viewCache yields an empty list instead of an
        // error.
        Cache cache = getCacheNullSafe("viewCache");
        ViewList viewList = new ViewList(names.size());
        for(String name : names) {
            // The typed get throws IllegalStateException if the stored value is not a View;
            // uncached names are skipped, so the result can be shorter than names.
            View view = cache.get(name, View.class);
            if (view != null) {
                viewList.add(view);
            }
        }

        return viewList;
    }

    @Override
    public void evictView(String name) {
        if (name == null) {
            return;
        }

        getCacheNullSafe("viewCache").evict(name);
    }

    @Override
    public void cacheDataTypes(SncDataTypeMap dataTypes) {
        Cache cache = cacheManager.getCache("dataTypesCache");
        if (cache == null) {
            logger.warn("Could not cache data type because cache '{}' was not found.", "dataTypesCache");
            return;
        }

        // The whole map is stored under the single fixed key allDataTypes, which getDataTypes
        // reads back.
        cache.put("allDataTypes", dataTypes);
    }

    @Override
    public SncDataTypeMap getDataTypes() {
        // With false, getValue reads only the first key, so this returns the stored map, or null
        // when nothing was cached or the cache is missing.
        return getValue("dataTypesCache", Collections.singletonList("allDataTypes"), SncDataTypeMap.class, false);
    }

    @Override
    public void cacheSysDbObjects(TableList sysDbObjects) {
        Cache cache = cacheManager.getCache("sysDbObjectsCache");
        if (cache == null) {
            logger.warn("Could not cache sys_db_object records because cache '{}' was not found.", "sysDbObjectsCache");
            return;
        }

        cache.put("sysDbObjects", sysDbObjects);
    }

    @Override
    public TableList getSysDbObjects() {
        Cache cache = cacheManager.getCache("sysDbObjectsCache");
        if (cache == null) {
            logger.warn("Could not cache sys_db_object records because cache '{}' was not found.", "sysDbObjectsCache");
            // A fresh empty list is returned rather than null, here and below when nothing is
            // stored; the fallback is never put into the cache.
            return new TableList(0);
        }

        return getSingleValue("sysDbObjects", cache, () -> new TableList(0));
    }

    @Override
    public void cacheIndexes(String tableName, Indexes indexes) {
        Cache cache = cacheManager.getCache("indexesCache");
        if (cache == null) {
            logger.warn("Could not cache sys_db_object records because cache '{}' was not found.", "indexesCache");
            return;
        }

        // Keyed by table name; getIndexes reads the same key.
        cache.put(tableName, indexes);
    }

    @Override
    public Indexes getIndexes(String tableName) {
        return getValue("indexesCache", Collections.singletonList(tableName), Indexes.class, false);
    }

    @Override
    public void cacheTableRotationGroups(Collection<TableRotationGroup> tableRotationGroups) {
        Cache cache = cacheManager.getCache("tableRotationCache");
        if (cache == null) {
            logger.warn("Could not cache table rotation group because cache '{}' was not found.", "tableRotationCache");
            return;
        }

        for (TableRotationGroup tableRotationGroup : tableRotationGroups) {
            // Each group is wrapped with its table name and the current time as cachedAt,
            // recording when it entered the cache.
            CachedObjectWrapper<TableRotationGroup> cachedObjectWrapper = new CachedObjectWrapper<>(tableRotationGroup.getTableName(), tableRotationGroup);

            // Groups sharing a table name overwrite each other, so the last one in iteration order
            // wins.
            cache.put(tableRotationGroup.getTableName(), cachedObjectWrapper);
        }
    }

    @Override
    public CachedObjectWrapper<TableRotationGroup> getTableRotationGroup(String tableName) {
        Cache cache = cacheManager.getCache("tableRotationCache");
        if (cache == null) {
            logger.warn("Could not cache table rotation group because cache '{}' was not found.", "tableRotationCache");
            // Null here as well as on a cache miss.
            return null;
        }

        return getSingleValue(tableName, cache);
    }

    @Override
    public List<CachedObjectWrapper<TableRotationGroup>> getTableRotationGroups(Collection<String> tableNames) {
        Cache cache = cacheManager.getCache("tableRotationCache");
        if (cache == null) {
            logger.warn("Could not cache table rotation group because cache '{}' was not found.", "tableRotationCache");
            return new ArrayList<>(0);
        }

        // Misses are dropped, so the result holds only cached groups and its positions do not line
        // up with tableNames.
        List<CachedObjectWrapper<TableRotationGroup>> cached = new ArrayList<>(tableNames.size());
        for (String tableName : tableNames) {
            CachedObjectWrapper<TableRotationGroup> value = getSingleValue(tableName, cache);

            if (value != null) {
                cached.add(value);
            }
        }

        return cached;
    }

    @SuppressWarnings("unchecked")
    private <T> T getValue(String cacheName, List<String> keys, Class<T> valueClass, boolean neverReturnEmptyCollection) {
        Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            logger.warn("Could not get value cache because cache '{}' was not found.", cacheName);
            return null;
        }

        T value = null;
        if (keys == null) {
            value = null;
        } else if (neverReturnEmptyCollection && Collection.class.isAssignableFrom(valueClass)) {
            Collection collection = (Collection) ReflectionUtils.newInstance(valueClass);
            for(String key : keys) {
                Object singleValue = getSingleValue(key, cache);
                if (singleValue != null) {
                    collection.add(singleValue);
                }
            }
            value = (T) collection;
        } else if (!keys.isEmpty()) {
            value = getSingleValue(keys.getFirst(), cache);
        }

        return value;
    }

    /**
     * Unwraps Cache.ValueWrapper, turning a miss into null; a key stored with a null value also
     * comes back as null. The cast is unchecked, so a type mismatch shows up only as a
     * ClassCastException where the caller uses the result.
     */
    private <T> T getSingleValue(Object key, Cache cache) {
        Cache.ValueWrapper value = cache.get(key);

        T castedValue = null;
        if (value != null) {
            castedValue = (T) value.get();
        }

        return castedValue;
    }

    /**
     * Works like getSingleValue but substitutes the supplier's result on null; the default is not
     * written back, and a null supplier leaves the null in place.
     */
    private <T> T getSingleValue(String key, Cache cache, Supplier<T> defaultValue) {
        T castedValue = getSingleValue(key, cache);
        if (castedValue == null && defaultValue != null) {
            castedValue = defaultValue.get();
        }

        return castedValue;
    }

    @Override
    public boolean isClearBeforeSync() {
        // Reads the flag as a Boolean, with true passed as the default.
        return propertiesAccessor.getProperty("lordeTia.cache.clearBeforeSynchronization", Boolean.class, true);
    }

    @Override
    public CachedObjectWrapper<List<String>> cacheTableNames(Supplier<List<String>> defaultValue) {
        // The cache name doubles as the key, so the whole name list is one entry in
        // tableNamesCache.
        return cacheObjectNames("tableNamesCache", defaultValue);
    }

    @Override
    public CachedObjectWrapper<List<String>> cacheViewNames(Supplier<List<String>> defaultValue) {
        return cacheObjectNames("viewNamesCache", defaultValue);
    }

    @Override
    public Cache getCache(String name) {
        // Returns whatever the manager gives, which may be null for an unknown name.
        return cacheManager.getCache(name);
    }

    @Override
    public <T> T get(String cacheName, Object key, Supplier<T> runner) {
        // SimpleKeyGenerator turns a one-element list into the element itself, so this matches
        // entries put directly under that key.
        return get(cacheName, Collections.singletonList(key), runner);
    }

    @Override
    public <T> T get(String cacheName, List<Object> keys, Supplier<T> runner) {
        Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            logger.warn("Could not get value cache because cache '{}' was not found.", cacheName);
            // Without the cache, the runner is invoked on every call and nothing is stored.
            return runner.get();
        }

        // Several keys combine into a SimpleKey compared element by element in order; e.g.
        // ["incident", 5] and ["incident", 6] are separate entries.
        Object key = SimpleKeyGenerator.generateKey(keys.toArray());
        T cachedValue = getSingleValue(key, cache);
        if (cachedValue != null) {
            return cachedValue;
        }

        T computedValue = runner.get();
        // Null results are not cached, so a runner that returns null runs again on the next call.
        if (computedValue != null) {
            cache.put(key, computedValue);
        }

        return computedValue;
    }

    /**
     * The supplier runs only on a miss; its list is wrapped with the current time and stored under
     * the cache name, and later calls return that same wrapper until it is evicted or cleared.
     * With the NoOpCache fallback nothing is kept, so the supplier runs every time.
     */
    private CachedObjectWrapper<List<String>> cacheObjectNames(String cacheName, Supplier<List<String>> defaultValue) {
        Cache cache = getCacheNullSafe(cacheName);

        // The raw typed get throws IllegalStateException if something other than a
        // CachedObjectWrapper is stored under this key.
        CachedObjectWrapper<List<String>> value = cache.get(cacheName, CachedObjectWrapper.class);

        if (value == null) {
            value = new CachedObjectWrapper<>(cacheName, defaultValue.get());

            cache.put(cacheName, value);
        }

        return value;
    }

    /**
     * NoOpCache stores nothing and misses on every read, letting callers skip null checks at the
     * cost of never caching.
     */
    private Cache getCacheNullSafe(String cacheName) {
        Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            cache = new NoOpCache(cacheName);
        }
        return cache;
    }

}
