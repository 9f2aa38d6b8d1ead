package com.lordeTia.service.scheduler;

import java.util.HashMap;

/**
 * The job parameters of a mirror job. Values are stored as given (the Quartz map may hold a flag or
 * a number as text), and the typed getters convert them; an absent or null value reads as null
 * (false for getBooleanValue).
 */
@SuppressWarnings("serial")
public class MirrorJobContextDataMap<K, V> extends HashMap<K, V> {

    /**
     * An enum is given by its constant name.
     */
    public String getAsString(K key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        return value instanceof Enum<?> e ? e.name() : value.toString();
    }

    public boolean getBooleanValue(K key) {
        Object value = get(key);
        if (value instanceof Boolean b) {
            return b;
        }
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public Long getLongValue(K key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        return value instanceof Number n ? Long.valueOf(n.longValue()) : Long.valueOf(value.toString().trim());
    }

    public Integer getIntegerValue(K key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        return value instanceof Number n ? Integer.valueOf(n.intValue()) : Integer.valueOf(value.toString().trim());
    }
}
