/*
 * Postpones reading columns until the first type lookup, then builds and caches the name-to-type
 * map for all later calls.
 */
package com.lordeTia.mirrordb.dto;

import java.sql.JDBCType;
import java.util.function.Supplier;

public class LazyColumnsAndJdbcTypes implements ColumnsAndJdbcTypes {

    private final Supplier<ColumnsFromDb> columnsFromDb;
    /**
     * Null until the first get; after that the supplier is not called again.
     */
    private ColumnsAndJdbcTypes columnsAndJdbcTypes = null;

    public LazyColumnsAndJdbcTypes(Supplier<ColumnsFromDb> columnsFromDb) {
        this.columnsFromDb = columnsFromDb;
    }

    @Override
    public JDBCType get(String columnName) {
        if (columnsAndJdbcTypes == null) {
            columnsAndJdbcTypes = ColumnsAndJdbcTypesImpl.create(columnsFromDb.get());
        }

        return columnsAndJdbcTypes.get(columnName);
    }
}
