/*
 * Holds the configured tableNamesInDictionary property, which defaults to empty, for components
 * that filter tables.
 */
package com.lordeTia.ws.impl.common;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TableFilter {
    @Value("${lordeTia.tableFilter.tableNamesInDictionary:}")
    private String tableNamesInDictionary;

    public String getTableNamesInDictionary() {
        return tableNamesInDictionary;
    }
}
