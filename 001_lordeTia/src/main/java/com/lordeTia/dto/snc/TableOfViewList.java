/*
 * Holds the tables of a database view and reads names, sys_id column names and sys_ids from them,
 * each in list order. It also finds a table by name, by index or by prefix and sys_id together,
 * and searches the columns of all the tables.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.springframework.util.ObjectUtils;

/**
 * List of the tables of a database view.
 */
@JsonTypeName("result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class TableOfViewList extends ArrayList<TableOfView> {

    public TableOfViewList() {
    }

    public TableOfViewList(final Collection<? extends TableOfView> c) {
        super(c);
    }

    public TableOfViewList(final int size) {
        super(size);
    }

    /**
     * One entry per table in list order, keeping repeats and nulls.
     */
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (TableOfView tableOfView : this) {
            names.add(tableOfView.getName());
        }
        return names;
    }

    public List<String> getUniqueNames() {
        // The HashSet removes repeats, so the order of the returned list is unspecified.
        return new ArrayList<>(new HashSet<>(getNames()));
    }


    /**
     * Tables with prefixes "a" and "b" give "a_sys_id" and "b_sys_id".
     */
    public List<String> getSysIdColumnNames() {
        List<String> names = new ArrayList<>();
        for (TableOfView tableOfView : this) {
            names.add(tableOfView.getSysIdColumnName());
        }
        return names;
    }

    public TableOfView getTableByName(final String name) {
        for (TableOfView tableOfView : this) {
            // Calls equals on the argument, so a null name throws NullPointerException here, while
            // getIndexOf accepts null; the first match wins.
            if (name.equals(tableOfView.getName())) {
                return tableOfView;
            }
        }
        return null;
    }

    /**
     * Scans every column of every table and stops at the first name match, compared null-safely.
     */
    public boolean containsColumn(final String columnName) {
        for (TableOfView table : this) {
            for (TableColumn column : table.getColumns()) {
                if (ObjectUtils.nullSafeEquals(column.getColumnName(), columnName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<String> getSysIds() {
        List<String> values = new ArrayList<>(size());
        for (TableOfView table : this) {
            values.add(table.getSysIdOfSysDbView());
        }
        return values;
    }

    /**
     * Returns true if any table of view in this list has both the given prefix and the given sys_id.
     */
    public boolean containsTableOfView(final String prefix, final String sysId) {
        for (TableOfView tableOfView : this) {
            // Both values must match, each compared null-safely, so null matches null.
            if (ObjectUtils.nullSafeEquals(prefix, tableOfView.getPrefix()) && ObjectUtils.nullSafeEquals(sysId, tableOfView.getSysIdOfSysDbView())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first matching position, or -1 when no table has that name.
     */
    public int getIndexOf(final String name) {
        for (int i = 0; i < this.size(); i++) {
            final TableOfView tableOfView = this.get(i);
            if (Objects.equals(name, tableOfView.getName())) {
                return i;
            }
        }
        return -1;
    }
}
