/*
 * Static helpers that store and read values in a Quartz JobDataMap, by default keyed by the simple
 * class name of the value.
 */
package com.lordeTia.service.async;

import org.quartz.JobDataMap;

public final class AsyncProcessHelper {

    public static final String KEY_AUTH = "auth";

    private AsyncProcessHelper() {
    }

    public static void putJobDataMap(final JobDataMap data, final Object value) {
        // A null value is stored under a null key, and classes with the same simple name in
        // different packages share one key.
        putJobDataMap(data, value != null ? value.getClass().getSimpleName() : null, value);
    }

    public static void putJobDataMap(final JobDataMap data, final String key, final Object value) {
        data.put(key, value);
    }

    public static <T> T getJobDataMap(final JobDataMap data, final Class<?> cls) {
        return getJobDataMap(data, cls.getSimpleName());
    }

    /**
     * Returns null for a null map or a missing key. The cast is unchecked, so a wrong type fails
     * only where the caller uses the result.
     */
    public static <T> T getJobDataMap(final JobDataMap data, final String key) {
        if (data == null) {
            return null;
        }

        final Object o = data.get(key);
        if (o == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        final T t = (T) o;
        return t;
    }

}
