/*
 * Contract for resolving the data types of one table's display-value columns, keyed by column
 * name.
 */
package com.lordeTia.service.displayvalue;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import java.util.List;

public interface DisplayValuesService
{
    DisplayValueColumnsTypes loadDisplayValueColumnTypes(String tableName, SnowEntityDefinitionType objectType, List<String> columnNames);
}
