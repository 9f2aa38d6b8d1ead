/*
 * Records, on each column of a synchronization's source object, the name produced by the older
 * column-naming restrictor wherever it differs from the original name. Column names are sorted,
 * and when the synchronization's reference field type is BOTH, each name is followed by its "dv_"
 * display-value twin. That list goes through the injected restrictor, and each result is matched
 * to its input by position. A differing result for a display-value name is stored as the column's
 * display-value mapping; any other differing result is stored as its plain mapping. Everything
 * runs inside one transaction.
 */
package com.lordeTia.service.synchronization.mapping;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.namingRestrictions.ServiceNowColumnNameRestrictor;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DeprecatedNameMappingSetter {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    @Qualifier("serviceNowColumnNameRestrictorOldServiceNowAlgorithm")
    private ServiceNowColumnNameRestrictor columnNameRestrictor;

    /**
     * use Deprecated naming algorithm
     */
    @Transactional
    public void set(SynchronizationEntity sync) {
        Map<String, SnowColumnEntity> columnsMap = sync.getSnowObject().getColumnsMap();
        // Twins are generated only for BOTH: keys {xyz, abc} give abc, dv_abc, xyz, dv_xyz.
        ColumnNames columnNames = new ColumnNames(columnsMap.keySet(), sync.getReferenceFieldType() == ReferenceFieldType.BOTH);
        List<String> names = columnNames.getNames();
        // Results are copied into a list and read by index, so they must come back in the same
        // order as the names passed in.
        List<String> restrictNames = new ArrayList<>(columnNameRestrictor.restrict(names).values());
        for (int i = 0; i < columnNames.getNames().size(); i++) {
            String name = names.get(i);
            String restrictedName = restrictNames.get(i);
            // Both abc and dv_abc resolve to the entity stored under abc.
            SnowColumnEntity snowColumn = columnsMap.get(nonDvColumnName(name));
            // Names the restrictor leaves unchanged get no mapping at all.
            if (!name.equals(restrictedName)) {
                if (name.startsWith("dv_")) {
                    snowColumn.setColumnNameMappingDisplayValueFrom(restrictedName);
                    logger.info("Setting display value name mapping: {} -> {}", snowColumn.getName(), restrictedName);
                } else {
                    snowColumn.setColumnNameMappingFrom(restrictedName);
                    logger.info("Setting name mapping: {} -> {}", snowColumn.getName(), restrictedName);
                }
            }
        }
    }

    private String nonDvColumnName(String name) {
        if (name.startsWith("dv_")) {
            return name.substring("dv_".length());
        } else {
            return name;
        }
    }


    /**
     * Pairs a column name with its dv_ variant, or null when display values are not wanted;
     * ordering uses only the plain name.
     */
    private static class ColumnName implements Comparable<ColumnName> {
        private final String name;
        private final String dvName;

        private ColumnName(String name, String dvName) {
            this.name = name;
            this.dvName = dvName;
        }

        public int compareTo(ColumnName columnName) {
            if (columnName == null) {
                return 1;
            }
            if (this.name == null && columnName.name == null) {
                return 0;
            }
            return this.name.compareTo(columnName.name);
        }
    }

    private static class ColumnNames extends LinkedList<ColumnName> {
        private final boolean hasDv;

        public ColumnNames(Set<String> names, boolean hasDv) {
            this.hasDv = hasDv;
            for (String name : names) {
                add(new ColumnName(name, hasDv ? "dv_" + name : null));
            }
            // Sorting makes the list order independent of the key set's iteration order.
            Collections.sort(this);
        }

        /**
         * return column names as snow layer would see them - so e.g. abc, dv_abc, xyz
         */
        public List<String> getNames() {
            List<String> names = new LinkedList<>();
            for (ColumnName columnName : this) {
                names.add(columnName.name);
                if (hasDv) {
                    names.add(columnName.dvName);
                }
            }
            return names;
        }
    }

}
