/*
 * Static helpers that read a nested property through the given resolver, returning null for a null
 * source object or a null value, and converting the result by its string form.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.NestedPropertyResolver;

public class PropertyResolverUtils {

    public static Object getObject(NestedPropertyResolver propertyResolver, Object obj, String propertyName) {
        if (obj == null) {
            return null;
        }
        return propertyResolver.getNestedProperty(obj, propertyName);
    }

    public static Long getLong(NestedPropertyResolver propertyResolver, Object obj, String propertyName) {
        Object value = getObject(propertyResolver, obj, propertyName);
        // Parses the string form, so Integer 7 becomes 7L and a non-numeric value throws
        // NumberFormatException.
        return value != null ? Long.valueOf(value.toString()) : null;
    }

    public static String getString(NestedPropertyResolver propertyResolver, Object obj, String propertyName) {
        Object value = getObject(propertyResolver, obj, propertyName);
        return value != null ? value.toString() : null;
    }
}
