package com.lordeTia.util.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * DatabaseMetaData helpers.
 */
public final class DatabaseMetaDataUtils {

    private DatabaseMetaDataUtils() {
    }

    /**
     * Escapes the pattern characters '_' and '%' (and the escape itself) with the driver's search
     * string escape, so a metadata lookup matches the name literally. A null name stays null.
     */
    public static String escape(String name, DatabaseMetaData metaData) throws SQLException {
        if (name == null) {
            return null;
        }
        String escape = metaData.getSearchStringEscape();
        if (escape == null || escape.isEmpty()) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (char c : name.toCharArray()) {
            if (c == '_' || c == '%' || escape.indexOf(c) >= 0) {
                sb.append(escape);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
