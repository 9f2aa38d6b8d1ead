/*
 * Splits a semicolon-separated column list, optionally wrapped in square brackets, into trimmed
 * names.
 */
package com.lordeTia.ws.impl.common;

import java.util.ArrayList;
import java.util.List;

public class IndexColumnsParser {

    public List<String> parse(String columnsToParse) {
        List<String> columns = null;

        if (columnsToParse != null) {
            String semicolonSeparatedColumns;

            // Brackets are removed only when both are present: '[a; b;;c]' gives [a, b, c], while
            // '[a;b' keeps '[a' as a name.
            if (columnsToParse.startsWith("[") && columnsToParse.endsWith("]")) {
                semicolonSeparatedColumns = columnsToParse.substring(1, columnsToParse.length() - 1);
            } else {
                semicolonSeparatedColumns = columnsToParse;
            }

            String[] chunks = semicolonSeparatedColumns.split(";");
            columns = new ArrayList<>(chunks.length);

            for (String column : chunks) {
                String columnName = column.trim();

                if (!columnName.isEmpty()) {
                    columns.add(columnName);
                }
            }
        }

        // Null input yields an empty list, so callers never get null.
        if (columns == null) {
            columns = new ArrayList<>(0);
        }

        return columns;
    }

}
