/*
 * Passes every call straight to its callback without storing anything, so each existence check and
 * column lookup reaches the callback.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.mirrordb.dto.ColumnsFromDb;

import java.util.function.Supplier;

public class MirrorDbTableCacheNoop implements MirrorDbTableCache {
    @Override
    public void createTable(String name, Runnable layer) {
        layer.run();
    }

    @Override
    public void deleteTable(String name, Runnable layer) {
        layer.run();
    }

    @Override
    public void renameTable(String oldName, String newName, Runnable layer) {
        layer.run();
    }

    @Override public boolean exists(String name, Supplier<Boolean> layer) {
        return layer.get();
    }

    @Override
    public ColumnsFromDb getColumns(String tableName, Supplier<ColumnsFromDb> columnsFromDbSupplier) {
        return columnsFromDbSupplier.get();
    }

    @Override
    public void alterColumns(String tableName, Runnable layer) {
        layer.run();
    }
}
