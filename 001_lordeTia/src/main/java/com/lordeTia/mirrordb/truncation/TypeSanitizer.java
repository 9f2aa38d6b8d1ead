/*
 * Normalizes database column type names by lowercasing and trimming them, with null turned into an
 * empty string, so types compare uniformly.
 */
package com.lordeTia.mirrordb.truncation;

import com.lordeTia.mirrordb.dto.ColumnFromDb;

public class TypeSanitizer {

    public static String sanitizeType(ColumnFromDb columnFromDb) {
        return sanitizeType(columnFromDb.getType());
    }

    public static String sanitizeType(String columnFromDbType) {
        if (columnFromDbType == null) return "";
        return columnFromDbType.toLowerCase().trim();
    }
}
