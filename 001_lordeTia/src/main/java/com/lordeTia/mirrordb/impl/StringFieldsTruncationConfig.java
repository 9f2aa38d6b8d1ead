/*
 * Reads the string-truncation settings for one mirror database type from a PropertiesAccessor,
 * building each key as mirror.<type>.<setting>. Each getter queries the accessor when it is
 * called. The four string getters default to an empty string, which parsePairs and the
 * initializer's CSV parsing both treat as an absent setting.
 */
package com.lordeTia.mirrordb.impl;

import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.Set;

public class StringFieldsTruncationConfig {
    private final String mirrorDbType;
    private final PropertiesAccessor propertiesAccessor;

    public StringFieldsTruncationConfig(String mirrorDbType, PropertiesAccessor propertiesAccessor) {
        this.mirrorDbType = mirrorDbType;
        this.propertiesAccessor = propertiesAccessor;
    }

    public String getTypesByteLimit() {
        return propertiesAccessor.getProperty("mirror." + mirrorDbType + ".typesByteLimit", "");
    }

    public String getTypesBytePairLimitForColumnStore() {
        return propertiesAccessor.getProperty("mirror." + mirrorDbType + ".typesBytePairLimit.columnStore", "");
    }

    public String getTruncationTypesWithLimitInBytes() {
        return propertiesAccessor.getProperty("mirror." + mirrorDbType + ".truncationTypesWithLimitInBytes", "");
    }

    public String getTruncationTypesWithLimitInBytePairs() {
        return propertiesAccessor.getProperty("mirror." + mirrorDbType + ".truncationTypesWithLimitInBytePairs", "");
    }

    /**
     * The accessor turns the comma-separated value into a set; the initializer sanitizes each
     * entry afterwards.
     */
    public Set<String> getTruncationTypes() {
        return propertiesAccessor.getCsvPropertyAsSet("mirror." + mirrorDbType + ".truncationTypes");
    }
}
