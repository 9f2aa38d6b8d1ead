/*
 * Holds the tables that make up a view and answers column lookups by walking them. The included
 * tables are kept in ascending order by their order value. Every adder and setter re-sorts the
 * list, and the getter re-sorts it again before returning it. Column queries, the index lookup,
 * the log text and toString all iterate that same ordered list.
 */
package com.lordeTia.dto.snc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class View extends AbstractSncObject {
	private TableOfViewList tablesIncluded = new TableOfViewList();
	private Integer order;

	public TableOfViewList getTablesIncluded() {
		sortTablesIncluded();
		return tablesIncluded;
	}

	/**
	 * Sorts a new TableOfViewList built from the current list and stores it in the field, so later
	 * reads of tablesIncluded see the sorted order.
	 */
	private TableOfViewList  sortTablesIncluded() {
		// ObjectUtils.compare ranks a null order below any number, so tables without an order come
		// first; e.g. orders 2, null, 1 become null, 1, 2.
		Comparator<TableOfView> orderComparator = (table1, table2) -> ObjectUtils.compare(table1.getOrder(), table2.getOrder());
		TableOfViewList tablesIncludedSorted = new TableOfViewList(tablesIncluded);
		// null entries are placed first
		tablesIncludedSorted.sort(Comparator.nullsFirst(orderComparator));
		tablesIncluded = tablesIncludedSorted;
		return tablesIncludedSorted;
	}

	public void addTableIncluded(TableOfView tableOfView) {
		if (this.tablesIncluded == null) {
			this.tablesIncluded = new TableOfViewList();
		}
		this.tablesIncluded.add(tableOfView);
		sortTablesIncluded();
	}

	public void setTablesIncluded(TableOfViewList tablesIncluded) {
		this.tablesIncluded = tablesIncluded;
		sortTablesIncluded();
	}

	@Override
	public TableColumnList getAllColumns() {
		TableColumnList tableColumnList = new TableColumnList();
		for (TableOfView tableOfView : tablesIncluded) {
			tableColumnList.addAll(tableOfView.getColumns());
		}
		return tableColumnList;
	}

	@Override
	public TableColumnList getColumns(String table, String prefix) {
		TableColumnList tableColumnList = new TableColumnList();
		for (TableOfView tableOfView : tablesIncluded) {
			// A null table name never matches. The prefix comparison is null-safe, so a null
			// prefix matches only a table whose prefix is also null. Only the first matching table
			// contributes columns.
			boolean tableNameEquals = table != null && table.equals(tableOfView.getName());
			boolean prefixEquals = org.springframework.util.ObjectUtils.nullSafeEquals(prefix, tableOfView.getPrefix());
			if (tableNameEquals && prefixEquals) {
				tableColumnList.addAll(tableOfView.getColumns());
				break;
			}
		}
		return tableColumnList;
	}

	/**
	 * The flag is ignored; the result is the same union of all included tables' columns as
	 * getAllColumns().
	 */
	@Override
	public TableColumnList getAllColumns(boolean includingInherited) {
		return getAllColumns();
	}

	@Override
	public TableColumnList getAllColumnsWithoutInherited() {
		return getAllColumns();
	}

	public String getLogInfo() {
		return getLogInfo(false);
	}

	/**
	 * Entries are separated by a newline, with none after the last one; an empty table list yields
	 * an empty string. With includeColumns, each entry also carries its column list.
	 */
	private String getLogInfo(boolean includeColumns) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tablesIncluded.size(); i++) {
			TableOfView table = tablesIncluded.get(i);
			sb.append("Table name: ").append(table.getName()).append(", ");
			sb.append("Prefix: ").append(table.getPrefix()).append(", ");
			sb.append("Where clause: ").append(table.getWhereClause()).append(", ");
			sb.append("Order: ").append(table.getOrder()).append(", ");
			sb.append("Left Outer Join: ").append(table.isLeftOuterJoin());
			if (includeColumns) {
				sb.append("\n");
				sb.append("Columns:\n");
				sb.append(table.getColumns());
			}
			if (i != tablesIncluded.size() - 1) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * The index is a position in the order-sorted list, because every mutation re-sorts. It
	 * returns -1 when no table matches, and a null name matches a table whose name is null.
	 */
	public int getTableIndex(String tableName) {
		for (int i = 0; i < tablesIncluded.size(); i++) {
			TableOfView table = tablesIncluded.get(i);
			if (org.springframework.util.ObjectUtils.nullSafeEquals(table.getName(), tableName)) {
				return i;
			}
		}
		return -1;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	@Override
	public String toString() {
		return getLogInfo(true);
	}

	@Override
	public List<TableColumnNameAndSysId> columnsIncludingInheritedToTableColumnNameAndSysIdList() {
		// Each column is paired with its table's prefix, so equal column names coming from
		// different tables stay distinguishable.
		List<TableColumnNameAndSysId> result = new ArrayList<>();
		for (TableOfView table : tablesIncluded) {
			table.getColumns().forEach(it -> result.add(new TableColumnNameAndSysId(it.getColumnName(), it.getSysId(), table.getPrefix())));
		}
		return result;
	}
}
