/*
 * Looks up the SnowDataType of each display-value column by column name.
 */
package com.lordeTia.service.displayvalue;

import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;

import java.util.Map;
import java.util.Objects;

public class DisplayValueColumnsTypes
{
    Map<String, SnowDataType> map;

    public DisplayValueColumnsTypes(Map<String, SnowDataType> map)
    {
        this.map = Objects.requireNonNullElseGet(map, Map::of);
    }

    public SnowDataType get(String columnName)
    {
        // Map.of() rejects null keys on lookup, so a null name returns null before the map is
        // reached.
        if (columnName == null)
        {
            return null;
        }

        return map.get(columnName);
    }
}
