/*
 * Removes configured characters from column values, but only for tables and columns listed in
 * configuration. Spring calls the two @Value setters, which parse the properties into an immutable
 * table-to-columns map and a list of strings to strip. convertValue then looks up the table, and
 * if the column or the '*' wildcard is listed, deletes every configured string from the value.
 */
package com.lordeTia.ws.impl.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CharStrippingConverterImpl implements CharStrippingConverter {

    private ImmutableMap<String, ImmutableSet<String>> patterns = ImmutableMap.of();
    private ImmutableList<String> invalidChars = ImmutableList.of();

    @Override
    public String convertValue(String tableName, String columnName, String value) {
        // When nothing is configured or any argument is null, the value is returned as given;
        // table and column lookups are exact and case-sensitive.
        if (patterns.isEmpty() || tableName == null || columnName == null || value == null) return value;

        Set<String> columnPatterns = patterns.get(tableName);

        if (columnPatterns == null) return value;

        if (columnPatterns.contains("*") || columnPatterns.contains(columnName)) {
            for (String invalidChar : invalidChars) {
                value = value.replace(invalidChar, "");
            }
        }

        return value;
    }

    @Value("${lordeTia.http.columnValueCharReplacement:}")
    public void setColumnValueCharReplacement(String columnValueCharReplacement) {
        if (columnValueCharReplacement == null) {
            patterns = ImmutableMap.of();
            return;
        }

        // Parses entries like 'incident.short_description, task' into
        // {incident=[short_description], task=[*]}; a bare table name means all of its columns.
        String[] chunks = columnValueCharReplacement.strip().split(",");
        Map<String, Set<String>> map = new HashMap<>();

        for (String chunk : chunks) {
            if (chunk == null) continue;

            chunk = chunk.trim();

            if (chunk.isEmpty()) continue;

            // Splits at the first dot only, so 'a.b.c' yields table 'a' and column 'b.c'.
            int idxOfDot = chunk.indexOf('.');

            if (idxOfDot == -1) {
                map.computeIfAbsent(chunk, it -> new HashSet<>());
                map.get(chunk).add("*");
                continue;
            }

            String tableName = chunk.substring(0, idxOfDot);
            String columnName = chunk.substring(idxOfDot + 1);
            map.computeIfAbsent(tableName, it -> new HashSet<>());
            map.get(tableName).add(columnName);
        }

        // The whole map is replaced at once, so earlier settings are discarded rather than merged.
        ImmutableMap.Builder<String, ImmutableSet<String>> mapBuilder = ImmutableMap.builderWithExpectedSize(map.size());

        for (Map.Entry<String, Set<String>> e : map.entrySet()) {
            mapBuilder.put(e.getKey(), ImmutableSet.copyOf(e.getValue()));
        }

        this.patterns = mapBuilder.build();
    }

    @Value("${lordeTia.http.columnValueCharReplacement.invalidChars:}")
    public void setInvalidChars(String invalidChars) {
        if (invalidChars == null || "".equals(invalidChars)) {
            this.invalidChars = ImmutableList.of();
            return;
        }

        // Java escapes in the property are resolved before splitting on commas, so characters can
        // be written as escape sequences; each piece is then stripped of surrounding whitespace.
        String[] chunks = StringEscapeUtils.unescapeJava(invalidChars).split(",");
        ImmutableList.Builder<String> invalidCharsBuilder = ImmutableList.builder();

        for (String chunk : chunks) {
            invalidCharsBuilder.add(chunk.strip());
        }

        this.invalidChars = invalidCharsBuilder.build();
    }
}
