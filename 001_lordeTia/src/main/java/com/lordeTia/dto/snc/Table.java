/*
 * Models a table definition with its own columns and an optional link to a parent table, and
 * resolves inherited state by walking that parent chain from this table up to the root.
 * getColumnsIncludingInherited merges local and parent columns recursively, and most column
 * queries build on it, including name lookups, inherited sys_id lists, display value lookup and
 * the name/sys_id pairs. The display value column name is chosen in three steps: dictionary
 * overrides, then a column flagged as display in the chain, then the first known candidate name.
 * The parent chain is set separately from parentSysId through setParentTable, and
 * deepCopyWithNullParent drops it.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.TablesAndItsColumnsMap;
import com.lordeTia.ws.impl.rest.json.deserializers.ValueFromDetailsJsonDeserializer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.util.ObjectUtils;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * ServiceNow Table DTO
 */
public class Table extends AbstractSncObject {

    /**
     * List of dictionary attributes with column names that shall be used as candidates for the column
     * to be used to display the values on remote records referred by the type of this reference column.
     */
    private static final ImmutableList<String> COLUMNS_USED_AS_DISPLAY_VALUE_COLUMNS = ImmutableList.of(
            "name", "u_name", "sys_name", "number", "u_number", "sys_id");

    /** column definitions in this table */
    private TableColumnList columns;

    /**
     * Read from the JSON super_class field through ValueFromDetailsJsonDeserializer; it is kept in
     * deep copies even though parentTable is cleared.
     */
    @JsonProperty("super_class")
    @JsonDeserialize(using = ValueFromDetailsJsonDeserializer.class)
    private String parentSysId;

    /** parent might be nulled on some deep copying objects */
    private Table parentTable;
    
    /**
     * Boxed Boolean, so it stays null when the JSON has no ws_access value.
     */
    @JsonProperty("ws_access")
    private Boolean wsAccess;

    public TableColumnList getColumns() {
        return columns;
    }

    public void setColumns(TableColumnList columns) {
        this.columns = columns;
    }

    /**
     * Uses only this table's own entry in the map, looked up by its name, and never touches
     * parentTable.
     */
    public void setColumnsFromMapAndIgnoreParents(TablesAndItsColumnsMap columnMap) {
        TableColumnList columns = columnMap.get(getName());
        // Falls back to an empty list, so getColumns is non-null after this call even when the map
        // has no entry for this table.
        setColumns(
                columns != null ? columns : new TableColumnList()
        );
        updateThisObjectCreatedAt();
    }

    public String getParentSysId() {
        return parentSysId;
    }

    public void setParentSysId(String parentSysId) {
        this.parentSysId = parentSysId;
    }

    public Table getParentTable() {
        return parentTable;
    }

    public void setParentTable(Table parentTable) {
        this.parentTable = parentTable;
    }

    public Boolean getWsAccess() {
		return wsAccess;
	}

	public void setWsAccess(Boolean wsAccess) {
		this.wsAccess = wsAccess;
	}

	/**
     * Returns union of local columns and inherited columns
     */
    public TableColumnList getColumnsIncludingInherited() {
        // TreeSet orders by TableColumn.compareTo, which compares only column names, so the result
        // is sorted by name and holds one column per name.
        Set<TableColumn> outputTableColumns = new TreeSet<>();
        // start from local columns
        if (getColumns() != null) {
            outputTableColumns.addAll(this.getColumns());
        }
        // and union it with parent (recursive) columns
        if (getParentTable() != null) {
            // Local columns are added first and TreeSet.addAll skips elements that compare equal,
            // so a parent column with the same name as a local one is dropped and the child's
            // column wins, at every level of the recursion.
            outputTableColumns.addAll(getParentTable().getColumnsIncludingInherited());
        }
        return new TableColumnList(outputTableColumns);
    }

    public List<String> getColumnsSysIds() {
        TableColumnList columnList = getColumns();
        if (columnList == null) {
            return new ArrayList<>(0);
        }
        List<String> columnsIds = new ArrayList<>(columnList.size());
        for (TableColumn column : columnList) {
            columnsIds.add(column.getSysId());
        }
        return columnsIds;
    }

    /**
     * Returns sys_ids of merged columns that are not declared locally; parent columns shadowed by
     * a same-named local column do not appear, because the merged set keeps the local one.
     */
    public List<String> getInheritedColumnsSysIds() {
        List<String> columnsSysIds = getColumnsSysIds();
        List<String> inheritedColumnsIds = new ArrayList<>();
        for (TableColumn column : getColumnsIncludingInherited()) {
            if (!columnsSysIds.contains(column.getSysId())) {
                inheritedColumnsIds.add(column.getSysId());
            }
        }
        return inheritedColumnsIds;
    }

    public boolean containsColumn(String columnName) {
        for (TableColumn column : getColumnsIncludingInherited()) {
            // nullSafeEquals makes a null argument match a column whose name is null.
            if (ObjectUtils.nullSafeEquals(columnName, column.getColumnName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns set of all columns: inherited + own (child table columns have priority)
     */
    @Override
    public TableColumnList getAllColumns() {
        return getColumnsIncludingInherited();
    }

    @Override
    public TableColumnList getAllColumns(boolean includingInherited) {
        final TableColumnList columns;
        if (includingInherited) {
            columns = getColumnsIncludingInherited();
        } else {
            // Returns the columns field as is, so it can be null until setColumns or
            // setColumnsFromMapAndIgnoreParents is called.
            columns = getAllColumnsWithoutInherited();
        }
        return columns;
    }

    /**
     * Returns set of all columns declared directly in this Table entity
     */
    @Override
    public TableColumnList getAllColumnsWithoutInherited() {
        return getColumns();
    }

    /**
     * For this table finds column name which content (based on code) should be used to display value base on the ID.
     * For example on reference field remote record ID is displayed, but it's pretty useless and user usually wants to
     * see some human-friendly name, like number. What more - ID can be confusing.
     */
    public String getDisplayValueColumnName(DictionaryOverrides overrides) {
        // Overrides are tried first; the display attribute is consulted only when no table in the
        // chain has an override entry.
        String displayValueColumnName = findDisplayValueColumnUsingOverrides(overrides);
        if (displayValueColumnName == null) {
            displayValueColumnName = findDisplayValueColumnUsingDisplayAttribute();
        }
        // The candidate list is used when the earlier steps yield null or a value without text,
        // according to StringUtilsExtension.hasText.
        if (!StringUtilsExtension.hasText(displayValueColumnName)) {
            final List<String> allColumnNames = getColumnsIncludingInherited().getColumnNames();
            // Order of the candidate list is the priority: a table with columns number and sys_id
            // and no override or display flag gets number. If no candidate is present, the earlier
            // null or textless value is returned.
            for (String name : COLUMNS_USED_AS_DISPLAY_VALUE_COLUMNS) {
                if (allColumnNames.contains(name)) {
                    displayValueColumnName = name;
                    break;
                }
            }
        }
        return displayValueColumnName;
    }

    private String findDisplayValueColumnUsingDisplayAttribute() {
        Table displayValueTable = this;
        TableColumn displayValueColumn;
        String displayValueColumnName = null;
        // Checks this table first, then each parent in turn, and returns the name of the first
        // display column found; null if none of the chain has one.
        do {
            TableColumnList tableColumns = displayValueTable.getColumns();
            displayValueColumn = tableColumns != null ? tableColumns.getDisplayValueColumn() : null;
            if (displayValueColumn == null) {
                displayValueTable = displayValueTable.getParentTable();
            } else {
                displayValueColumnName = displayValueColumn.getColumnName();
            }
        } while (displayValueColumnName == null && displayValueTable != null);
        return displayValueColumnName;
    }

    private String findDisplayValueColumnUsingOverrides(DictionaryOverrides overrides) {
        Map<String, String> overridesMap = overrides.asMap();
        Table displayValueTable = this;
        TableColumn displayValueColumn;
        String displayValueColumnName = null;
        // Stops at the nearest table in the chain whose name is a key in the overrides map and
        // returns the mapped column name; null if no table in the chain is mapped.
        do {
            displayValueColumn = null;
            if (overridesMap.containsKey(displayValueTable.getName())) {
                displayValueColumnName = overridesMap.get(displayValueTable.getName());
                displayValueColumn = displayValueTable.getColumns().findByName(displayValueColumnName);
            }
            if (displayValueColumn == null) {
                displayValueTable = displayValueTable.getParentTable();
            }
        } while (displayValueColumnName == null && displayValueTable != null);
        return displayValueColumnName;
    }

    /**
     * Names run from this table to the root, for example incident, task for a table whose parent
     * is task.
     */
    public List<String> getNamesIncludingParents() {
        List<String> names = new LinkedList<>();
        Table currentTable = this;
        while (currentTable != null) {
            names.add(currentTable.getName());
            currentTable = currentTable.getParentTable();
        }
        return names;
    }

    @Override
    public ImmutableSet<String> tableNamesHierarchy() {
        // Same walk as getNamesIncludingParents, but the ImmutableSet keeps first-insertion order
        // and drops repeated names.
        ImmutableSet.Builder<String> names = ImmutableSet.builder();
        Table currentTable = this;
        while (currentTable != null) {
            names.add(currentTable.getName());
            currentTable = currentTable.getParentTable();
        }
        return names.build();
    }

    /**
     * Checks if table or it's parent (recursively) is equal to table by provided name
     */
    public boolean isOrContainsParentTableByName(String tableName) {
        Table currentTable = this;
        while (currentTable != null) {
            // Objects.equals makes a null argument match a table with a null name.
            if (Objects.equals(tableName, currentTable.getName())) {
                return true;
            }
            currentTable = currentTable.getParentTable();
        }
        return false;
    }

    public TableColumn getDisplayValueColumn(DictionaryOverrides overrides) {
        // Searches the merged columns, so a display column declared in a parent table is found
        // too.
        return getColumnsIncludingInherited().findByName(getDisplayValueColumnName(overrides));
    }
    
    @Override
    public TableColumnList getColumns(String tableName, String prefix) {
      // Both arguments are ignored; the result is always the merged column list of this table.
      return getColumnsIncludingInherited();
    }
    
    
    public Optional<String> getReferenceTableNamesOfDisplayValueColumns(DictionaryOverrides overrides) {
      TableColumn dvColumn = getDisplayValueColumn(overrides);
      // Empty when no display value column resolves or its reference has no text.
      if (dvColumn != null && StringUtilsExtension.hasText(dvColumn.getReference())) {
        return Optional.of(dvColumn.getReference());
      }
      return Optional.empty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Table: name=").append(name).append(", label=").append(label).append("\n");
        sb.append("sys_id=").append(sysId).append(", parent_sys_id=").append(parentSysId);
        sb.append(", wsAccess=").append(wsAccess).append("\n");
        sb.append("created_on=").append(createdOn).append(", created_by=").append(createdBy);
        sb.append(", updated_on=").append(updatedOn).append(", updated_by=").append(updatedBy).append("\n");
        sb.append("Columns:\n").append(columns);
        if (getParentTable() != null) {

            // Appends the parent's own toString, which in turn appends its parent, so the whole
            // chain is printed below this table.
            sb.append(getParentTable());
        }
        return sb.toString();
    }

    public Table deepCopyWithNullParent() {
        Table target = new Table();
        // Columns are deep-copied, so edits to the copy's column list do not reach this table.
        target.columns = this.columns != null ? columns.deepCopy() : null;
        target.parentSysId = this.parentSysId;
        // parentSysId stays set above, so the parent can be linked again with setParentTable.
        target.parentTable = null; // skip recursive parents
        target.wsAccess = wsAccess;
        // Copies the fields held in AbstractSncObject through the inherited helper.
        deepCopy(this, target);
        return target;
    }
    
    @Override
    public List<TableColumnNameAndSysId> columnsIncludingInheritedToTableColumnNameAndSysIdList() {
      // Pairs follow the merged set's column-name order, with child columns replacing same-named
      // parent columns.
      return getColumnsIncludingInherited().stream().map( 
          it -> new TableColumnNameAndSysId(it.getColumnName(), it.getSysId())
      ).collect(Collectors.toList());
    }
    
}
