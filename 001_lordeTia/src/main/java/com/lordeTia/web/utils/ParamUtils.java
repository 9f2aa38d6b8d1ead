/*
 * Builds a URI query string from up to six key-value pairs. The shorter overloads pad with null
 * pairs and call the six-pair version, which adds each pair in argument order and skips any pair
 * with a null key or value.
 */
package com.lordeTia.web.utils;

import java.util.function.BiConsumer;

import org.springframework.web.util.DefaultUriBuilderFactory;
import org.springframework.web.util.UriBuilder;

public class ParamUtils {
    private ParamUtils() {
    }

    public static <V> String createParams(String k1, V v1) {
        return createParams(k1, v1, null, null);
    }

    public static <V> String createParams(String k1, V v1, String k2, V v2) {
        return createParams(k1, v1, k2, v2, null, null);
    }

    public static <V> String createParams(String k1, V v1, String k2, V v2, String k3, V v3) {
        return createParams(k1, v1, k2, v2, k3, v3, null, null);
    }

    public static <V> String createParams(String k1, V v1, String k2, V v2, String k3, V v3, String k4, V v4) {
        return createParams(k1, v1, k2, v2, k3, v3, k4, v4, null, null);
    }

    public static <V> String createParams(String k1, V v1, String k2, V v2, String k3, V v3, String k4, V v4, String k5, V v5) {
        return createParams(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5, null, null);
    }


    public static <V> String createParams(String k1, V v1, String k2, V v2, String k3, V v3, String k4, V v4, String k5, V v5, String k6, V v6) {
        // The builder has no base URI, so the result holds only the query part.
        UriBuilder builder = new DefaultUriBuilderFactory().builder();
        BiConsumer<String, V> process = (k, v) -> {
            // Values are converted with toString; e.g. ("a", 1, "b", null) adds only a=1, giving
            // "?a=1", while a repeated key adds a second value, as in "?a=1&a=2".
            if (k != null && v != null) {
                builder.queryParam(k, v.toString());
            }
        };
        process.accept(k1, v1);
        process.accept(k2, v2);
        process.accept(k3, v3);
        process.accept(k4, v4);
        process.accept(k5, v5);
        process.accept(k6, v6);

        return builder.toUriString();
    }
}
