package com.lordeTia.restart;

import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A read-only map view of the properties for SpEL expressions such as
 * {@code #{spelPropertiesAccessor['config.http.idleTimeout']}}: a lookup returns the property's
 * current (resolved) value, or null when it is not defined. The properties cannot be enumerated,
 * so the size and entry-set calls are not supported.
 */
public class EnvironmentPropertiesMap extends AbstractMap<String, Object> {

    private final PropertiesAccessor propertiesAccessor;

    public EnvironmentPropertiesMap(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    @Override
    public Object get(Object key) {
        return key instanceof String name ? propertiesAccessor.getProperty(name) : null;
    }

    @Override
    public boolean containsKey(Object key) {
        return key instanceof String name && propertiesAccessor.containsProperty(name);
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        throw new UnsupportedOperationException("Properties cannot be enumerated.");
    }
}
