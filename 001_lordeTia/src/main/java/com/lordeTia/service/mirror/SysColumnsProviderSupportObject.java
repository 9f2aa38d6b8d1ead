/*
 * Holds the input that supports receives when choosing a SysColumnsProvider: a table name, its
 * definition type and an Option. All three values are fixed at construction and exposed through
 * getters.
 */
package com.lordeTia.service.mirror;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.Option;

public class SysColumnsProviderSupportObject {

    private final String sncTableName;
    private final SnowEntityDefinitionType type;
    private final Option option;

    public SysColumnsProviderSupportObject(String sncTableName, SnowEntityDefinitionType type, Option option) {
        this.sncTableName = sncTableName;
        this.type = type;
        this.option = option;
    }

    public String getSncTableName() {
        return sncTableName;
    }

    public SnowEntityDefinitionType getType() {
        return type;
    }

    public Option getOption() {
        return option;
    }
}
