/*
 * Normalizes column names for matching by lowercasing and trimming them; null becomes an empty
 * string.
 */
package com.lordeTia.mirrordb.truncation;

import com.lordeTia.mirrordb.dto.ColumnFromDb;

public class NameSanitizer {

    public static String sanitize(ColumnFromDb columnFromDb) {
        return sanitize(columnFromDb.getName());
    }

    public static String sanitize(String name) {
        if (name == null) return "";

        return name.toLowerCase().trim();
    }
}
