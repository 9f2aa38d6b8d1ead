/*
 * Wraps table DDL and lookups, each supplied as a callback, so that implementations can remember
 * existence and column results.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.mirrordb.dto.ColumnsFromDb;

import java.util.function.Supplier;

public interface MirrorDbTableCache {
    void createTable(String name, Runnable layer);
    void deleteTable(String name, Runnable layer);
    void renameTable(String oldName, String newName, Runnable layer);
    boolean exists(String name, Supplier<Boolean> layer);
    ColumnsFromDb getColumns(String tableName, Supplier<ColumnsFromDb> columnsFromDbSupplier);
    void alterColumns(String tableName, Runnable layer);
}
