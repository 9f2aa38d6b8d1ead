/*
 * Recognises table names that start with the ar_ prefix; a null name never matches.
 */
package com.lordeTia.ws.table;

public class ArTable {

    private ArTable() {

    }

    public static final String PREFIX = "ar_";

    public static boolean isArTable(String tableName) {
        return tableName != null && tableName.startsWith(PREFIX);
    }

}
