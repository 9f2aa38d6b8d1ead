/*
 * Maps normalized column names of a MirrorColumns set back to their original names, so a column
 * read from the database matches regardless of case or surrounding whitespace.
 */
package com.lordeTia.mirrordb.truncation;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.dto.ColumnFromDb;

import java.util.Map;

public class TruncationColumnNames {

    private final ImmutableMap<String, String> sanitizedToOriginalColumnName;

    public TruncationColumnNames(MirrorColumns mirrorColumns) {
        Map<String, String> map = Maps.newLinkedHashMapWithExpectedSize(mirrorColumns.size());
        for (MirrorColumn mirrorColumn: mirrorColumns) {
            // When two columns sanitize to the same key, put keeps the later column's original
            // name.
            map.put(NameSanitizer.sanitize(mirrorColumn.getName()), mirrorColumn.getOriginalName());
        }

        this.sanitizedToOriginalColumnName = ImmutableMap.copyOf(map);
    }

    public String originalColumnName(ColumnFromDb columnFromDb) {
        var sanitizedName = NameSanitizer.sanitize(columnFromDb);
        // Unknown names fall back to the sanitized form itself, e.g. " Id " with no match yields
        // "id".
        return sanitizedToOriginalColumnName.getOrDefault(sanitizedName, sanitizedName);
    }
}
