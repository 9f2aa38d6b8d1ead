/*
 * Holds an immutable map from column name to JDBC type that ignores case. Names are lower-cased
 * both when stored (Builder.put, create) and when looked up (get), so "Id" and "ID" reach the same
 * entry. The constructor is private, so instances come only from the Builder, either directly or
 * through create, which fills it from a ColumnsFromDb.
 */
package com.lordeTia.mirrordb.dto;

import com.google.common.collect.ImmutableMap;

import java.sql.JDBCType;
import java.util.HashSet;
import java.util.Set;

public class ColumnsAndJdbcTypesImpl implements ColumnsAndJdbcTypes {

    private final ImmutableMap<String, JDBCType> jdbcTypes;

    private ColumnsAndJdbcTypesImpl(ImmutableMap<String, JDBCType> jdbcTypes) {
        this.jdbcTypes = jdbcTypes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public JDBCType get(String columnName) {
        // A null name returns null instead of failing on toLowerCase, and an unknown name also
        // yields null from the map.
        return columnName != null ? jdbcTypes.get(columnName.toLowerCase()) : null;
    }

    public static class Builder {

        private final ImmutableMap.Builder<String, JDBCType> jdbcTypesMapBuilder = ImmutableMap.builder();

        public void put(String columnName, JDBCType jdbcType) {
            // Guava's ImmutableMap.Builder throws at build time on duplicate keys, so two puts
            // whose names lower-case to the same text make build fail.
            jdbcTypesMapBuilder.put(columnName.toLowerCase(), jdbcType);
        }

        public ColumnsAndJdbcTypesImpl build() {
            return new ColumnsAndJdbcTypesImpl(jdbcTypesMapBuilder.build());
        }

    }

    public static ColumnsAndJdbcTypesImpl create(ColumnsFromDb columnsFromDb) {
        final var jdbcTypesMapBuilder = ColumnsAndJdbcTypesImpl.builder();
        // Records the lower-cased names already put, so that a second column differing only in
        // case never reaches the map builder and breaks build.
        final Set<String> seenNames = new HashSet<>();
        for (final ColumnFromDb columnFromDb : columnsFromDb) {
            // Columns lacking a name or JDBC type are skipped, so get returns null for them.
            // Names equal after lower-casing keep only the first column's type.
            if (columnFromDb.getName() != null
                && columnFromDb.getJdbcType() != null
                && seenNames.add(columnFromDb.getName().toLowerCase())
            ) {
                jdbcTypesMapBuilder.put(columnFromDb.getName().toLowerCase(), columnFromDb.getJdbcType());
            }
        }

        return jdbcTypesMapBuilder.build();
    }
}
