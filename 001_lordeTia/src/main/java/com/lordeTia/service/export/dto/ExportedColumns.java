/*
 * A list of exported columns that can be turned into the name list and the per-column mappings
 * used when they are read back; both methods are @XmlTransient so JAXB does not treat them as
 * serialized properties.
 */
package com.lordeTia.service.export.dto;

import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportedColumns extends ArrayList<ExportedColumn> {

    /**
     * Returns the names of the exported columns
     */
    @XmlTransient
    public List<String> getNames() {
        List<String> exportedColumnsNames = new ArrayList<>(this.size());
        for (ExportedColumn exportedColumn : this) {
            exportedColumnsNames.add(exportedColumn.getName());
        }
        return exportedColumnsNames;
    }

    /**
     * Collects the name, type and order mappings of the columns and of their display value ("dv_") columns
     */
    @XmlTransient
    public ColumnMappings getTypeMappings() {
        // Null mappings are left out rather than stored, so a missing key means the column had no
        // value of that kind; a later column with the same name overwrites an earlier one.
        Map<String, String> nameMappings = new HashMap<>();
        Map<String, String> typeMappings = new HashMap<>();
        Map<String, Long> orderMappings = new HashMap<>();

        for (ExportedColumn column : this) {
            String columnName = column.getName();
            // For a column "state" with both a type mapping and a display-value type mapping,
            // typeMappings gets the keys "state" and "dv_state".
            String dvColumnName = "dv_" + columnName;

            if (column.getNameMapping() != null) {
                nameMappings.put(columnName, column.getNameMapping());
            }
            if (column.getNameMappingDisplayValue() != null) {
                nameMappings.put(dvColumnName, column.getNameMappingDisplayValue());
            }
            if (column.getMapping() != null) {
                typeMappings.put(columnName, column.getMapping());
            }
            if (column.getMappingDisplayValue() != null) {
                typeMappings.put(dvColumnName, column.getMappingDisplayValue());
            }
            if(column.getOrder() != null) {
                orderMappings.put(columnName, column.getOrder());
            }
            if(column.getOrderDisplayValue() != null) {
                orderMappings.put(dvColumnName, column.getOrderDisplayValue());
            }
        }
        // The constructor takes type mappings first and name mappings second, the reverse of the
        // order they are built in above.
        return new ColumnMappings(typeMappings, nameMappings, orderMappings);
    }

}
