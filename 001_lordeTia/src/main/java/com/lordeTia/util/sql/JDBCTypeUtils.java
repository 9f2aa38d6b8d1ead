/*
 * Classifies a JDBC type as numeric by looking up its vendor type number in a fixed set of
 * integer, floating-point and decimal SQL types.
 */
package com.lordeTia.util.sql;

import java.sql.JDBCType;
import java.util.Set;
import java.util.stream.Collectors;

public class JDBCTypeUtils {

    private JDBCTypeUtils() {}

    private static final Set<Integer> NUMERIC_TYPES = Set.of(
                    JDBCType.TINYINT,
            JDBCType.SMALLINT,
              JDBCType.INTEGER,
              JDBCType.BIGINT,
            JDBCType.FLOAT,
                JDBCType.REAL,
              JDBCType.DOUBLE,
            JDBCType.NUMERIC,
              JDBCType.DECIMAL
    ).stream().map(JDBCType::getVendorTypeNumber).collect(Collectors.toSet());


    /**
     * A null type yields false instead of an exception, and types outside the set, such as BIT or
     * BOOLEAN, also yield false.
     */
    public static boolean isNumeric(JDBCType jdbcType) {
        return jdbcType != null && NUMERIC_TYPES.contains(jdbcType.getVendorTypeNumber());
    }
}
