/*
 * Exposes the application's properties as a Map, passing every read and write on to an
 * EnvironmentPropertiesMap built over the given PropertiesAccessor, and is registered under
 * BEAN_NAME.
 */
package com.lordeTia.restart;

import com.google.common.collect.ForwardingMap;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.Map;

public class SpelPropertiesAccessor extends ForwardingMap<String, Object> {

    public static final String BEAN_NAME = "spelPropertiesAccessor";

    private final EnvironmentPropertiesMap propertiesMap;

    public SpelPropertiesAccessor(PropertiesAccessor propertiesAccessor) {
        this.propertiesMap = new EnvironmentPropertiesMap(propertiesAccessor);
    }

    @Override
    protected Map<String, Object> delegate() {
        return propertiesMap;
    }
}
