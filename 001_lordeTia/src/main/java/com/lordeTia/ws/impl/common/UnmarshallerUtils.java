/*
 * Static helpers for unmarshalling that decide whether a column is read into raw rows and how much
 * capacity to reserve for a row's columns.
 */
package com.lordeTia.ws.impl.common;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public class UnmarshallerUtils {

    private UnmarshallerUtils() { }

    public static boolean loadColumnIntoRawRows(String columnName, MirrorColumns columns, ReferenceFieldType referenceFieldType) {
        // SYS_IDS and DISPLAY_VALUES always load the column. BOTH loads it only when a column set
        // is given and contains this original name. Any other case returns false.
        return referenceFieldType == ReferenceFieldType.SYS_IDS ||
                referenceFieldType == ReferenceFieldType.DISPLAY_VALUES ||
                ((referenceFieldType == ReferenceFieldType.BOTH) && (columns != null) && columns.containsByOriginalName(columnName));
    }

    public static int getInitialColumnCount(MirrorColumns columns, ReferenceFieldType referenceFieldType,
                                            ImmutableList<String> specialExcludedColumns) {
        int initialColumnCount;
        // Without a column set, 100 is used as a default capacity.
        if (columns == null) {
            initialColumnCount = 100;
        } else if (referenceFieldType == ReferenceFieldType.SYS_IDS || referenceFieldType == ReferenceFieldType.DISPLAY_VALUES) {
            initialColumnCount = columns.size();
        } else {
            // Other reference types reserve two slots per column. For example, 30 columns and 2
            // special excluded columns give 62.
            initialColumnCount = 2 * columns.size();
        }
        initialColumnCount += specialExcludedColumns.size();
        return initialColumnCount;
    }
}
