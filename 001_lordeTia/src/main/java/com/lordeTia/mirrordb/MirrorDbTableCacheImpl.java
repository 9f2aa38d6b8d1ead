/*
 * Caches table existence and column metadata in front of the callbacks that touch the database.
 * The tables map holds true, false or nothing (meaning unknown); columnsCache holds loaded
 * columns. Each mutating method runs its callback through runOrInvalidate first, and only on
 * success records the new existence state and drops the cached columns, so the next getColumns
 * reloads them. A failing callback erases what was known about the affected names before
 * rethrowing, which forces fresh lookups afterwards.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.mirrordb.dto.ColumnsFromDb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class MirrorDbTableCacheImpl implements MirrorDbTableCache {

    private final Map<String, Boolean> tables = new ConcurrentHashMap<>();
    private final Map<String, ColumnsFromDb> columnsCache = new ConcurrentHashMap<>();

    @Override
    public void createTable(String name, Runnable layer) {
        runOrInvalidate(layer, name);
        tables.put(name, true);
        columnsCache.remove(name);
    }

    @Override
    public void deleteTable(String name, Runnable layer) {
        runOrInvalidate(layer, name);
        tables.put(name, false);
        columnsCache.remove(name);
    }

    @Override
    public void renameTable(String oldName, String newName, Runnable layer) {
        // Both names are invalidated on failure, since either table's state may have changed.
        runOrInvalidate(layer, oldName, newName);
        tables.put(oldName, false);
        tables.put(newName, true);
        // Successful rename moves known columns to the new name; if none were cached, any stale
        // entry under the new name is cleared.
        ColumnsFromDb columns = columnsCache.remove(oldName);
        if (columns != null) {
            columnsCache.put(newName, columns);
        } else {
            columnsCache.remove(newName);
        }
    }

    @Override
    public boolean exists(String name, Supplier<Boolean> layer) {
        Boolean exists = tables.get(name);

        // Only an unknown state reaches the callback; a cached true or false is returned without
        // asking the database.
        if (exists == null) {
            exists = layer.get();
            tables.put(name, exists);
        }

        // A table known to be absent cannot have valid cached columns.
        if (!exists) {
            columnsCache.remove(name);
        }

        return exists;
    }

    @Override
    public ColumnsFromDb getColumns(String tableName, Supplier<ColumnsFromDb> columnsFromDbSupplier) {
        ColumnsFromDb cachedColumnsFromDb = columnsCache.get(tableName);

        if (cachedColumnsFromDb == null) {
            cachedColumnsFromDb = columnsFromDbSupplier.get();

            // An empty result is not cached and so is fetched again next time. A non-empty result
            // also proves the table exists.
            if (!cachedColumnsFromDb.isEmpty()) {
                tables.put(tableName, true);
                columnsCache.put(tableName, cachedColumnsFromDb);
            }
        }

        return cachedColumnsFromDb;
    }

    @Override
    public void alterColumns(String tableName, Runnable layer) {
        runOrInvalidate(layer, tableName);
        tables.put(tableName, true);
        columnsCache.remove(tableName);
    }

    /**
     * Catches RuntimeException and Error, the unchecked throwables a Runnable can raise, clears
     * the cache entries and rethrows the same throwable.
     */
    private void runOrInvalidate(Runnable layer, String... tableNames) {
        try {
            layer.run();
        } catch (RuntimeException | Error e) {
            for (String tableName : tableNames) {
                tables.remove(tableName);
                columnsCache.remove(tableName);
            }
            throw e;
        }
    }
}
