/*
 * Builds the excluded-table set from six configuration properties, each a comma-separated list,
 * merging them into one set.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ExcludedTablesImpl implements ExcludedTables {

    private final PropertiesAccessor propertiesAccessor;

    public ExcludedTablesImpl(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    /**
     * Properties are read on every call rather than cached, so each call builds a new set.
     */
    public Set<String> asSet() {
        // The base key and numbered keys 1 through 5 are read, each defaulting to an empty string
        // when absent.
        String excludeProperty = propertiesAccessor.getProperty("lordeTia.synchronization.exclude", "");
        String excludeProperty1 = propertiesAccessor.getProperty("lordeTia.synchronization.exclude1", "");
        String excludeProperty2 = propertiesAccessor.getProperty("lordeTia.synchronization.exclude2", "");
        String excludeProperty3 = propertiesAccessor.getProperty("lordeTia.synchronization.exclude3", "");
        String excludeProperty4 = propertiesAccessor.getProperty("lordeTia.synchronization.exclude4", "");
        String excludeProperty5 = propertiesAccessor.getProperty("lordeTia.synchronization.exclude5", "");
        // The first property seeds the set, which must accept addAll below. Later lists are merged
        // in, so a name repeated across properties appears once. For example, "a,b" and "b,c" give
        // {a, b, c}.
        Set<String> excludedTables = StringUtilsExtension.csvAsSet(excludeProperty);

        excludedTables.addAll(StringUtilsExtension.csvAsList(excludeProperty1));
        excludedTables.addAll(StringUtilsExtension.csvAsList(excludeProperty2));
        excludedTables.addAll(StringUtilsExtension.csvAsList(excludeProperty3));
        excludedTables.addAll(StringUtilsExtension.csvAsList(excludeProperty4));
        excludedTables.addAll(StringUtilsExtension.csvAsList(excludeProperty5));

        return excludedTables;
    }
}
