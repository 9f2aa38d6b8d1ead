/*
 * Keeps in memory the property keys that each bean name depends on. Keys are added per bean, and
 * the change handler reads the whole map to decide which beans to rebuild.
 */
package com.lordeTia.restart;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticRefreshableBeansRegistry implements RefreshableBeansRegistry {

    private static final Logger logger = LoggerFactory.getLogger(StaticRefreshableBeansRegistry.class);

    /**
     * Maps each bean name to its set of property keys; putProperty creates a set the first time a
     * bean is seen.
     */
    private final Map<String, Set<String>> REGISTRY = Maps.newHashMapWithExpectedSize(200);

    @Override
    public Set<String> getProperties(String beanName) {
        final Set<String> properties = REGISTRY.get(beanName);
        if (properties == null) {
            //default to be sure not failing if no properties found
            return Set.of();
        }
        // Returns the registry's own set, so any change the caller makes to it lands in the
        // registry.
        return properties;
    }

    @Override
    public void putProperty(String beanName, String propertyName) {

        // Adding the same key twice for one bean keeps a single entry.
        final Set<String> properties = REGISTRY.computeIfAbsent(beanName, k -> new HashSet<>());
        properties.add(propertyName);
    }

    @Override
    public void putProperties(String beanName, Collection<String> props) {
        for (String prop : props) {
            putProperty(beanName, prop);
        }
    }

    @Override
    public Map<String, Set<String>> getBeansAndItsProperties() {
        // The view blocks writes by callers but still reflects later putProperty calls.
        return Collections.unmodifiableMap(REGISTRY);
    }

    @Override
    public void logRegistry() {
        // Returning early means the nested loop runs only when debug output is enabled.
        if (!logger.isDebugEnabled()) {
            return;
        }
        logger.debug("Registry properties in beans. Format: beanName=propertyName");
        for (Map.Entry<String, Set<String>> e : REGISTRY.entrySet()) {
            for (String prop : e.getValue()) {
                logger.debug("{}={}", e.getKey() , prop);
            }
        }
        logger.debug("No more beans and properties.");
    }

}
