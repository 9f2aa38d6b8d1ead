/*
 * Returns a display-value type for each column of the list, keyed by column name, with the fixed
 * type name TYPE and length LENGTH; nothing is looked up. The constructor passes null
 * collaborators, a zero and a no-op task logger to DisplayValueTypeResolver.
 */
package com.lordeTia.util;

import com.google.common.collect.Maps;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.service.logging.TaskLoggerNoop;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;

import java.util.Map;

public class DisplayValueTypeMockResolver extends DisplayValueTypeResolver {

    public static final String TYPE = "dvstring";
    public static final int LENGTH = 99;

    public DisplayValueTypeMockResolver() {
        super(null, null, null,0, TaskLoggerNoop.INSTANCE, false);
    }

    @Override
    public Map<String, SnowDataType> getDisplayValueDataTypes(String tableName, TableColumnList columns) {
        Map<String, SnowDataType> dvTypes = Maps.newHashMapWithExpectedSize(columns.size());

        for (TableColumn column : columns) {
            // Columns sharing a name map to a single entry, since each put under the same key
            // replaces the previous one.
            dvTypes.put(column.getColumnName(), new SnowDataType(TYPE, LENGTH, false));
        }

        return dvTypes;
    }

}
