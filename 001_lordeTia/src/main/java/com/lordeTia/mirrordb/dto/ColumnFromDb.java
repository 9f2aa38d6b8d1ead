/*
 * Immutable description of one database column: its name, type text, optional length and JDBC
 * type, with toString rendering them like a column definition.
 */
package com.lordeTia.mirrordb.dto;

import java.sql.JDBCType;

import lombok.Getter;

@Getter
public class ColumnFromDb {

    private final String name; // Column name

    private final String type; // datatype

    private final Integer maxLength; // for most types it is max characters, for time max decimal precision digits
    private final JDBCType jdbcType;

    public ColumnFromDb(String name, String type, Integer maxLength, JDBCType jdbcType) {
        this.name = name;
        this.type = type;
        this.maxLength = maxLength;
        this.jdbcType = jdbcType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(name == null ? "[name not available]" : name).append(" ");
        sb.append(type == null ? "[type not available]" : type);
        // The length is added only when present: name "title", type "varchar", maxLength 50 gives
        // "title varchar(50)", while a null maxLength gives "title varchar".
        if (maxLength != null) {
            sb.append("(").append(maxLength).append(")");
        }

        return sb.toString();
    }

}
