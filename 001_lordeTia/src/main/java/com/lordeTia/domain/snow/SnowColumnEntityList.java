/*
 * Linked-list collection of column entities that turns its columns into the two shapes other
 * layers use. getColumnMappings gathers the regular and display-value mapping data into three
 * name-keyed maps. toColumnList copies the descriptive fields into DTOs in iteration order. Both
 * walk the list once, and both constructors copy their input into a new LinkedList, so later
 * changes to the source collection do not reach it.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.dto.ColumnDto;
import com.lordeTia.dto.ColumnList;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SnowColumnEntityList
    extends SnowColumnEntityListWrapper
{

    public SnowColumnEntityList()
    {
        this(new LinkedList<>());
    }

    public SnowColumnEntityList(Collection<? extends SnowColumnEntity> c)
    {
        super(new LinkedList<>(c));
    }

    public ColumnMappings getColumnMappings()
    {
        Map<String, String> typeMapping = new HashMap<>();
        Map<String, String> nameMapping = new HashMap<>();
        Map<String, Long> orderMapping = new HashMap<>();

        for (SnowColumnEntity col : this) {
            if ((col.getTypeMappingAsString() != null)
                || (col.getNameMappingAsString() != null)
                || orderOf(col.getColumnMapping()) > 0L)
            {
                typeMapping.put(col.getName(), col.getTypeMappingAsString());
                nameMapping.put(col.getName(), col.getNameMappingAsString());
                orderMapping.put(col.getName(), orderOf(col.getColumnMapping()));
            }
            if ((col.getTypeMappingDisplayValueAsString() != null)
                || (col.getNameMappingDisplayValueAsString() != null)
                || orderOf(col.getColumnMappingDisplayValue()) > 0L)
            {
                typeMapping.put("dv_" + col.getName(), col.getTypeMappingDisplayValueAsString());
                nameMapping.put("dv_" + col.getName(), col.getNameMappingDisplayValueAsString());
                orderMapping.put("dv_" + col.getName(), orderOf(col.getColumnMappingDisplayValue()));
            }
        }
        return new ColumnMappings(typeMapping, nameMapping, orderMapping);
    }

    public ColumnList toColumnList()
    {
        final ColumnList columnList = new ColumnList();
        for (SnowColumnEntity column : this) {
            final ColumnDto columnDto = new ColumnDto();
            columnDto.setName(column.getName());
            columnDto.setColumnLabel(column.getColumnLabel());
            columnDto.setType(column.getType());
            columnDto.setLength(column.getLength());
            columnDto.setReference(column.getReference());
            columnDto.setChoice(column.getChoice());
            columnDto.setFormTitleColumn(column.isFormTitleColumn());
            columnList.add(columnDto);
        }
        return columnList;
    }
}
