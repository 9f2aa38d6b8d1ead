package com.lordeTia.service.cache;

import java.util.Date;

/**
 * A simple mapping of a single object with a key and a cache date.
 */
public class CachedObjectWrapper<T> {

    private final String key;
    private final T object;
    private final Date cachedAt;

    /**
     * cachedAt is the time the wrapper was built, not the time it was put into a cache.
     */
    public CachedObjectWrapper(String key, T object) {
        this(key, object, new Date());
    }

    public CachedObjectWrapper(String key, T object, Date cachedAt) {
        this.key = key;
        this.object = object;
        this.cachedAt = cachedAt;
    }

    public String getKey() {
        return key;
    }

    public T getObject() {
        return object;
    }

    public Date getCachedAt() {
        return cachedAt;
    }

}
