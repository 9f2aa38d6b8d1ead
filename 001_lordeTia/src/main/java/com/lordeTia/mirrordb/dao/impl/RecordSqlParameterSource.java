package com.lordeTia.mirrordb.dao.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordRow;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.support.SqlCharacterValue;
import org.springframework.util.Assert;

/**
 * Parameter source for one record. Values present in the record override nulls for absent columns,
 * and extra params override both.
 */
public class RecordSqlParameterSource extends MapSqlParameterSource {

    private final Boolean useSqlLobValueObject;
    private final Collection<SqlParameterValue> params;

    public RecordSqlParameterSource(Boolean useSqlLobValueObject) {
        this(useSqlLobValueObject, List.of());
    }

    public RecordSqlParameterSource(Boolean useSqlLobValueObject, Collection<SqlParameterValue> params) {
        this.useSqlLobValueObject = useSqlLobValueObject;
        // A null collection is treated as no extra params.
        this.params = params != null ? params : List.of();
    }

    public SqlParameterSource init(MirrorColumns columns, RecordRow record) {
        // The record holds only a subset of the columns, so every column first gets a null value
        // and the values present in the record overwrite it below.
        if(!record.getContainsAllColumns()) {
            for (MirrorColumn column : columns) {
                addValue(column.getName(), null, columns.getClobColumns(), columns.getJdbcTypes());
            }
        }

        // Add what is in RecordRow
        record.withEachColumn((columnName, value) -> {
            // Record columns with no mapping in the column set are skipped, not added under their
            // original name.
            String name = columns.getNameByOriginalName(columnName);
            if (name != null) {
                addValue(name, record.getRawValue(columnName), columns.getClobColumns(), columns.getJdbcTypes());
            }
        });

        // Add values that came in addition to RecordRow
        for (SqlParameterValue param : params) {
            // A nameless param fails here with IllegalArgumentException.
            Assert.notNull(param.getName(), "Parameter name must not be null");
            if (param.getTypeName() != null) {
                addValue(param.getName(), param.getValue(), param.getSqlType(), param.getTypeName());
            }
            else {
                addValue(param.getName(), param.getValue(), param.getSqlType());
            }
        }

        return this;
    }

    private void addValue(String columnName, Object value, ImmutableSet<String> clobColumns, ImmutableMap<String, JDBCType> jdbcTypes) {
        // The flag is unboxed here, so a null flag throws NullPointerException for every column.
        if (useSqlLobValueObject && clobColumns.contains(columnName)) {
            // Non-empty CLOB values are wrapped as character values; the value is expected to be a String.
            if(value != null && !"".equals(value)) {
                // Only String values are supported; any other type throws ClassCastException.
                addValue(columnName, new SqlCharacterValue((String) value), Types.CLOB);
            } else {
                // Null or empty values are passed unwrapped but still typed as CLOB.
                addValue(columnName, value, Types.CLOB);
            }
        } else {
            // In case JDBC type is not found, add it without type information
            JDBCType jdbcType = jdbcTypes.get(columnName);
            if(jdbcType != null) {
                // Both the numeric type and the type name are set, so the driver sees the exact
                // JDBC type.
                addValue(columnName, value, jdbcType.getVendorTypeNumber(), jdbcType.getName());
            } else {
                addValue(columnName, value);
            }

        }
    }
}
