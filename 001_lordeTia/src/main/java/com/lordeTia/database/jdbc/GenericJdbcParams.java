/*
 * Parses a key=value parameter string into an ordered, mutable map and writes it back in the same
 * shape. A leading firstSeparator is stripped, and entries are split on separator, which
 * String.split treats as a regex. Mutators return this for chaining. toString rebuilds the string
 * with firstSeparator before the first entry and separator between the rest, URL-encoding values
 * unless encoding was turned off.
 */
package com.lordeTia.database.jdbc;

import com.google.common.collect.ImmutableList;
import com.lordeTia.util.UrlEncoder;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class GenericJdbcParams {

    private static final String KEY_VAL_SEPARATOR = "=";

    /**
     * Insertion order is kept, so output follows parse order with new keys at the end; a repeated
     * key keeps its first position but takes the last value.
     */
    private final LinkedHashMap<String, String> params;
    private final String firstSeparator;
    private final String separator;
    private final boolean encodeParameters;

    public GenericJdbcParams(String params, String firstSeparator, String separator) {
        this(params, firstSeparator, separator, true);
    }

    public GenericJdbcParams(String params, String firstSeparator, String separator, boolean encodeParameters) {
        this.firstSeparator = firstSeparator;
        this.separator = separator;
        // asMap reads both separators, so they must be assigned before this call.
        this.params = asMap(params);
        this.encodeParameters = encodeParameters;
    }

    public GenericJdbcParams put(String key, String value) {
        params.put(key, value);

        return this;
    }

    public String get(String key) {
        return params.get(key);
    }

    public String getOrDefault(String key, String defaultValue) {
        return params.getOrDefault(key, defaultValue);
    }

    public GenericJdbcParams remove(String key) {
        params.remove(key);

        return this;
    }

    public GenericJdbcParams removeAll(ImmutableList<String> keys) {
        keys.forEach(params::remove);

        return this;
    }

    public boolean contains(String paramName) {
        return params.containsKey(paramName);
    }

    /**
     * Compares key names ignoring case, unlike contains, which needs an exact match.
     */
    public boolean containsAnyIgnoreCase(String... paramNames) {
        return params
                .keySet()
                .stream()
                .anyMatch(key -> Arrays
                        .stream(paramNames)
                        .anyMatch(key::equalsIgnoreCase));
    }

    private LinkedHashMap<String, String> asMap(String params) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (params == null || params.isEmpty()) {
            return map;
        }

        params = params.trim();

        if (params.startsWith(firstSeparator)) {
            params = params.substring(firstSeparator.length());
        }

        // split drops trailing empty chunks, and putChunk skips any chunk that has no '='.
        if (params.contains(separator)) {
            String[] chunks = params.split(separator);

            for (String chunk : chunks) {
                putChunk(map, chunk);
            }
        } else {
            putChunk(map, params);
        }

        return map;
    }

    private void putChunk(LinkedHashMap<String, String> map, String chunk) {
        if (chunk != null && chunk.contains(KEY_VAL_SEPARATOR)) {
            // A limit of 2 splits only at the first '=', so a=b=c stores key a with value b=c.
            String[] keyValue = chunk.split(KEY_VAL_SEPARATOR, 2);

            map.put(keyValue[0], keyValue[1]);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        int i = 0;
        for (Map.Entry<String, String> e : params.entrySet()) {
            // With firstSeparator '?' and separator '&', entries a=1 and b=2 give ?a=1&b=2, while
            // an empty map gives an empty string; keys are never encoded.
            sb.append(i == 0 ? firstSeparator : separator);
            sb
                    .append(e.getKey())
                    .append(KEY_VAL_SEPARATOR)
                    .append(preProcessValue(e.getValue()));

            i++;
        }

        return sb.toString();
    }

    private String preProcessValue(String value) {
        return encodeParameters ? UrlEncoder.encodeParam(value) : value;
    }
}
