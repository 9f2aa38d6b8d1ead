package com.lordeTia.service.cache;

import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.SncDataTypeMap;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/**
 * The cache name constants must match the names created in CacheManagerConfiguration. The cache
 * manager resolves caches by these names, and a mismatch leaves the name without a configured
 * cache.
 */
public interface CacheService {

    String TABLE_NAMES_CACHE_NAME = "tableNamesCache";
    String VIEW_NAMES_CACHE_NAME = "viewNamesCache";
    String TABLE_CACHE_NAME = "tableCache";
    String VIEW_CACHE_NAME = "viewCache";
    String DATA_TYPES_CACHE_NAME = "dataTypesCache";
    /**
     * This is the single key holding the whole data type map, which matches the heap size of 1
     * configured for that cache.
     */
    String DATA_TYPES_CACHE_KEY = "allDataTypes";
    String SYS_DB_OBJECT_CACHE_NAME = "sysDbObjectsCache";
    /**
     * This is the single key holding the whole sys_db_object list, so that cache also needs only
     * one entry.
     */
    String SYS_DB_OBJECT_CACHE_KEY = "sysDbObjects";
    String INDEX_CACHE_NAME = "indexesCache";
    String TABLE_ROTATION_GROUP_CACHE_NAME = "tableRotationCache";
    String FORM_LIST_ELEMENTS_CACHE_NAME = "formListElementsCache";
    String FORM_SECTION_ELEMENTS_CACHE_NAME = "formSectionElements";
    String FORM_COLUMN_LABELS_CACHE_NAME = "formColumnLabelsCache";
    String RELATED_TABLES_CACHE_NAME = "relatedTablesCache";
    String SYS_CHOICES_CACHE_NAME = "sysChoicesCache";
    String LOGIN_ATTEMPT_CACHE_NAME = "loginAttemptCache";

    /**
     * These caches are cleared by name when any property starting with "lordeTia.dataViewer."
     * changes. List.of makes the list immutable.
     */
    List<String> DATA_VIEWER_CACHE_NAMES = List.of(
            FORM_LIST_ELEMENTS_CACHE_NAME,
            FORM_SECTION_ELEMENTS_CACHE_NAME,
            FORM_COLUMN_LABELS_CACHE_NAME,
            RELATED_TABLES_CACHE_NAME,
            SYS_CHOICES_CACHE_NAME
    );

    /**
     * Clears the cache for table columns by evicting the entry for the specified table name.
     *
     * @param tableNameOrView the name of the table whose columns should be evicted from the cache.
     */
    void evictTableColumnsFromCache(String tableNameOrView);

    /**
     * Removes only the entry under the given key and leaves the rest of the named cache in place.
     */
    void evict(String cacheName, String key);

    /**
     * Clears all caches within the cache manager.
     */
    void clearAllCaches();

    /**
     * Empties one cache by name. The cache still exists afterwards and starts refilling on the
     * next load.
     */
    void clearCache(String cacheName);

    /**
     * Caches the given tables.
     *
     * @param tableList A list of tables to be cached.
     */
    void cacheTables(TableList tableList);

    /**
     * Retrieves the tables with the given table names.
     *
     * @param tableNames the table names of the tables to retrieve
     * @return the cached tables with the given table names
     */
    TableList getTables(List<String> tableNames);

    /**
     * Caches the given views.
     *
     * @param views the views to be cached
     */
    void cacheViews(List<View> views);

    /**
     * Retrieves the cached {@link View}s with the given names.
     *
     * @param viewNames names of the views to be retrieved from the cache
     * @return the cached {@link View} objects
     */
    List<View> getViews(List<String> viewNames);

    void evictView(String viewName);

    /**
     * Caches the provided SncDataTypeMap.
     *
     * @param dataTypeMap the SncDataTypeMap to be cached
     */
    void cacheDataTypes(SncDataTypeMap dataTypeMap);

    /**
     * Retrieves the cached SncDataTypeMap.
     *
     * @return the cached SncDataTypeMap
     */
    SncDataTypeMap getDataTypes();

    /**
     * Caches the provided table list.
     *
     * @param tables the table list to be cached
     */
    void cacheSysDbObjects(TableList tables);

    /**
     * Retrieves the cached TableList.
     *
     * @return the cached TableList
     */
    TableList getSysDbObjects();

    /**
     * Caches the provided Indexes object for the given table.
     *
     * @param tableName   the name of the table
     * @param indexes the Indexes object to be cached
     */
    void cacheIndexes(String tableName, Indexes indexes);

    /**
     * Retrieves the cached Indexes object of the given table.
     *
     * @param tableName the name of the table whose indexes to retrieve.
     * @return the cached Indexes object
     */
    Indexes getIndexes(String tableName);

    /**
     * Caches the given collection of {@link TableRotationGroup} objects.
     *
     * @param tableRotationGroups the collection of {@link TableRotationGroup} objects to be cached
     */
    void cacheTableRotationGroups(Collection<TableRotationGroup> tableRotationGroups);

    /**
     * Retrieves a cached {@link TableRotationGroup} by its table name.
     *
     * @param tableName the table name of the table rotation group to be retrieved from the cache
     * @return the cached {@link TableRotationGroup} object wrapper
     */
    CachedObjectWrapper<TableRotationGroup> getTableRotationGroup(String tableName);

    /**
     * Retrieves a list of cached {@link TableRotationGroup} objects by their table names.
     *
     * @param tableNames the collection of table names of the table rotation group to be retrieved from the cache
     * @return a list of cached {@link TableRotationGroup} object wrappers
     */
    List<CachedObjectWrapper<TableRotationGroup>> getTableRotationGroups(Collection<String> tableNames);

    boolean isClearBeforeSync();

    /**
     * Caches the table names.
     *
     * @param tableNamesSupplier supplier which returns the latest list of table names
     * @return {@link CachedObjectWrapper} object of table names
     */
    CachedObjectWrapper<List<String>> cacheTableNames(Supplier<List<String>> tableNamesSupplier);

    /**
     * Caches the view names.
     *
     * @param viewNamesSupplier supplier which returns the latest list of view names
     * @return {@link CachedObjectWrapper} object of view names
     */
    CachedObjectWrapper<List<String>> cacheViewNames(Supplier<List<String>> viewNamesSupplier);

    /**
     * Returns the Spring Cache abstraction for the named cache. The two get overloads below also
     * address caches by name and take a loader for the value.
     */
    org.springframework.cache.Cache getCache(String cacheName);

    <T> T get(String cacheName, final Object cacheKey, Supplier<T> loader);

    <T> T get(String cacheName, final List<Object> cacheKeyComponents, Supplier<T> loader);
}
