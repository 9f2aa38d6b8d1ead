package com.lordeTia.restart;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A registry to save beans and its properties. If the property is updated later, find the beans which depend on it!
 */
public interface RefreshableBeansRegistry {

    Set<String> getProperties(String beanName);

    void putProperty(String beanName, String propertyName);

    void putProperties(String beanName, Collection<String> prop);

    /**
     * Bean name mapped to the property keys it depends on; the change handler scans every entry
     * for matches.
     */
    Map<String, Set<String>> getBeansAndItsProperties();

    void logRegistry();
}
