/*
 * Models a database index as a name plus a list of column names, read from the JSON fields
 * index_name and column_names. Identity rests on the columns alone. The equals method, hashCode
 * and both string forms use the lowercased, sorted, comma-joined column list, so the name never
 * takes part in comparisons.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.ws.impl.rest.json.deserializers.IndexColumnsParserJsonDeserializer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import tools.jackson.databind.annotation.JsonDeserialize;

public class Index {

    /**
     * Never null once set through setName, which turns null into an empty string.
     */
    @JsonProperty("index_name") private String name;
    @JsonProperty("column_names")
    @JsonDeserialize(using = IndexColumnsParserJsonDeserializer.class)
    private List<String> columns;

    public Index() {
        this(null, new LinkedList<>());
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through this index.
     */
    public Index(String name, List<String> columns) {
        this.setName(name);
        this.columns = columns;
    }

    public Index(List<String> columns) {
        this(null, columns);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null) {
            this.name = "";
        }
        else {
            this.name = name;
        }
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    /**
     * Null entries count as empty strings, so columns [B, null, a] sort to "", "a", "b" and give
     * ", a, b".
     */
    public String getSortedColumnsAsString() {
        List<String> result = columnsToLowerCase();
        Collections.sort(result);
        return String.join(", ", result);
    }

    private List<String> columnsToLowerCase() {
        List<String> result = new LinkedList<>();
        if(columns != null) {
            for (String column : columns) {
                String columnName = "";
                if (column != null) {
                    columnName = column.toLowerCase();
                }
                result.add(columnName);
            }
        }
        return result;
    }

    /**
     * Matching ignores case, and a null argument matches only a null entry; a null column list
     * always gives false.
     */
    public boolean hasColumn(String name) {
        boolean hasColumn = false;
        if (columns != null) {
            for (String column : columns) {
                if (column == null && name == null) {
                    hasColumn = true;
                    break;
                }
                if (column != null && column.equalsIgnoreCase(name)) {
                    hasColumn = true;
                    break;
                }
            }
        }
        return hasColumn;
    }

    /**
     * The name and columns are copied into a new LinkedList; when columns is null, the copy keeps
     * the empty list from the no-argument constructor rather than null.
     */
    public Index deepCopy() {
        Index index = new Index();
        index.setName(this.name);
        if(columns != null) {
            index.setColumns(new LinkedList<>(this.columns));
        }
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Index index = (Index) o;
        // Example: an index named x on [ID, Name] equals one named y on [name, id], since both
        // reduce to "id, name"; Indexes relies on this to drop duplicates.
        return this.getSortedColumnsAsString().equals(index.getSortedColumnsAsString());
    }

    @Override
    public int hashCode() {
        String sortedColumnsAsString = getSortedColumnsAsString();
        return sortedColumnsAsString != null ? sortedColumnsAsString.hashCode() : 0;
    }

    @Override
    public String toString() {
        // The name and its trailing space are left out when the name is empty, giving for example
        // "idx1 (a, b)" or just "(a, b)".
        return    (name != null && !"".equals(name) ? name+" " : "")
                + "(" + getSortedColumnsAsString() + ")";
    }
    
    public String toStringOnlyColumns() {
        return    "(" + getSortedColumnsAsString() + ")";
    }
}
