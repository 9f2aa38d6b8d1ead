/*
 * Supplies the full sys_db_object table list and refreshes it with individually looked-up tables.
 * Both paths share one cached list through CacheService, guarded by a single lock. findAll loads
 * the list once and later reads it from the cache. findMissing queries outside the lock and then
 * merges its results into the cache. Both return lists rebuilt with parent links from the merged
 * data.
 */
package com.lordeTia.ws.impl.common;

import com.lordeTia.dto.snc.TableList;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.ws.FindSncObjectCallback;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SysDbObjectTablesFinderImpl implements SysDbObjectTablesFinder {
    @Autowired private CacheService cacheService;
    private final ReentrantLock sysDbObjectCacheLock = new ReentrantLock();

    @Override
    public TableList findAll(TableAccess tableAccess) {
        return findAll(tableAccess, new FindSncObjectCallback());
    }

    @Override
    public TableList findAll(TableAccess tableAccess, FindSncObjectCallback callback) {
        //Lock guards reading and loading the sys_db_object cache
        sysDbObjectCacheLock.lock();
        TableList tables;
        try {
            tables = cacheService.getSysDbObjects();
            // An empty cached list counts as not loaded, so a sys_db_object query that
            // legitimately returns nothing would be repeated on each call.
            boolean servedFromCache = ! tables.isEmpty();
            callback.beforeLoadingTables(servedFromCache);
            if (!servedFromCache) {
                tables = tableAccess.getTablesFromDbObjects(new SncEncodedQuery(), callback);
                cacheService.cacheSysDbObjects(tables);
            }
        } finally {
            sysDbObjectCacheLock.unlock();
        }
        // Parent links are rebuilt on the list returned by deepCopyWithNullParents instead of the
        // cached instance, and this happens after the lock is released.
        return tables.deepCopyWithNullParents().setParentTables();
    }

    @Override
    public TableList findMissing(List<String> names, TableAccess tableAccess, FindSncObjectCallback callback) {
        if (names.isEmpty()) return new TableList(0);

        // The remote query runs before taking the lock, so the lock only covers the cache merge.
        TableList found = tableAccess.getTablesFromDbObjects(new SncEncodedQuery().andFieldIn("name", names), callback);

        //Lock guards updating the sys_db_object cache
        sysDbObjectCacheLock.lock();
        TableList cached;
        try {
            cached = cacheService.getSysDbObjects();
            if (cached.isEmpty()) {
                // The full list was never loaded; caching only these tables would make findAll treat them as complete.
                cached = found;
            } else {
                //replace cached tables with the ones just found
                Set<String> foundNames = new HashSet<>(found.getNames());
                // Entries with the same name are removed before adding, so a refreshed table
                // replaces its cached entry instead of duplicating it.
                cached.removeIf(table -> foundNames.contains(table.getName()));
                cached.addAll(found);
                cacheService.cacheSysDbObjects(cached); //update sysDbObjects cache
            }
        } finally {
            sysDbObjectCacheLock.unlock();
        }
        cached = cached.deepCopyWithNullParents().setParentTables();

        // Filtering the merged list lets the returned tables link to parents that were already
        // cached, not only to parents in this query.
        return cached.findByNames(found.getNames());
    }
}
