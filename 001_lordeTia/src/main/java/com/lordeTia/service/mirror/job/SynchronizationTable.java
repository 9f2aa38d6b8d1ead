/*
 * Describes a table as the sync process uses it. The constructor takes the raw columns,
 * exclusions, system-column sets and view info, and computes every derived column list once, so
 * the getters only return fields. Excluded columns are merged with the special excluded ones, and
 * included columns are what remains. The WithSysId variants also append system id column names
 * that are absent from the columns. getSysColumns and getSysColumnsForCount pick one entry of the
 * system column list by index.
 */
package com.lordeTia.service.mirror.job;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.SysIdIndex;
import com.lordeTia.ws.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Special type of metadata representing an artificial entity used by the
 * synchronization process.
 * 
 */
public class SynchronizationTable {

	private final String name;
	private final SysColumnsList sysColumnsList;

	private final ImmutableList<String> columns;
	private final ImmutableList<String> excludedColumns;
	/**
	 * Only the constructor fills these four derived lists. When no system id column must be added,
	 * each WithSysId field is the same instance as its plain counterpart.
	 */
	private final List<String> includedColumns;
	private final List<String> includedColumnsWithSysId;
	private final List<String> allColumnsWithoutIncluded;
	private final List<String> allColumnsWithoutIncludedWithSysId;
	private final ImmutableList<String> specialExcludedColumns;
	private final SysIdIndex sysIdIndex;
	private final TableInfo tableInfo;
	
	private final ViewInfo viewInfo;

	public SynchronizationTable(String name,
			SysColumnsList sysColumnsList,
			SysIdIndex sysIdIndex,
	        ImmutableList<String> columns,
			ImmutableList<String> excludedColumns,
	        ImmutableList<String> specialExcludedColumns,
	        ViewInfo viewInfo) {
		this.name = name;
		this.sysColumnsList = sysColumnsList;
		this.sysIdIndex = sysIdIndex;

		// Null columns or special exclusions become empty lists, so the later contains and
		// subtract calls work on a list.
		this.columns = columns != null ? columns : ImmutableList.of();
		this.specialExcludedColumns = specialExcludedColumns != null ? specialExcludedColumns : ImmutableList.of();

		if (this.specialExcludedColumns.isEmpty()) {
			this.excludedColumns = excludedColumns;
		} else {
			// Merges the lists, keeping the excluded columns first and then the special ones in
			// order. For example, excluded [a] with special [a, c] gives [a, c], because a is not
			// added twice.
			var excludedColumnsBuilder = ImmutableList.<String>builder();
			excludedColumnsBuilder.addAll(excludedColumns);
			for (var specialExcludedColumn : this.specialExcludedColumns) {
				if (!excludedColumns.contains(specialExcludedColumn)) {
					excludedColumnsBuilder.add(specialExcludedColumn);
				}
			}

			this.excludedColumns = excludedColumnsBuilder.build();
		}

		// CollectionUtils.subtract returns a new list on each call. That fresh copy is needed at
		// the WithSysId step: adding to the first result would change includedColumns through its
		// unmodifiable view. For example, columns [a, b, c] minus excluded [b] gives [a, c].
		Supplier<List<String>> getIncludedColumns = () -> (List<String>) CollectionUtils.subtract(this.columns,
				this.excludedColumns);
		this.includedColumns = Collections.unmodifiableList(getIncludedColumns.get());

		// This list stays null until a system id name is missing from columns. The null then marks
		// that nothing needs adding.
		List<String> sysIdColumnsToAdd = null;
		if (this.sysColumnsList != null) {
			for (var sysColumns : this.sysColumnsList) {
				// A system id already in columns is skipped, because it is either already included
				// or deliberately excluded. For example, with columns [a, b] and a system id named
				// sys_id, includedColumnsWithSysId becomes [a, sys_id].
				if (!this.columns.contains(sysColumns.getSysIdColumnName())) {
					if (sysIdColumnsToAdd == null) {
						sysIdColumnsToAdd = new ArrayList<>(this.sysColumnsList.size());
					}
					sysIdColumnsToAdd.add(sysColumns.getSysIdColumnName());
				}
			}
		}

		if (sysIdColumnsToAdd == null) {
			this.includedColumnsWithSysId = this.includedColumns;
		} else {
			var includedColumnsTmp = getIncludedColumns.get();
			includedColumnsTmp.addAll(sysIdColumnsToAdd);
			this.includedColumnsWithSysId = Collections.unmodifiableList(includedColumnsTmp);
		}

		// Columns that are not included. With columns [a, b, c] and included [a, c] this gives
		// [b].
		this.allColumnsWithoutIncluded = Collections
				.unmodifiableList((List<String>) CollectionUtils.subtract(this.columns, includedColumns));
		// The identity check depends on the shared instance set above, so no second subtraction is
		// made when no system id was added.
		if (includedColumns == includedColumnsWithSysId) {
			this.allColumnsWithoutIncludedWithSysId = this.allColumnsWithoutIncluded;
		} else {
			this.allColumnsWithoutIncludedWithSysId = (List<String>) CollectionUtils.subtract(this.columns,
					includedColumnsWithSysId);
		}
		
		// Decided only by an exact, case-sensitive sys_scope entry in columns.
		this.tableInfo = TableInfo.fromBoolean(this.columns.contains("sys_scope"));
		this.viewInfo = viewInfo;
	}

	public String getName() {
		return name;
	}

	public SysColumnsList getSysColumnsList() {
		return sysColumnsList;
	}

	/**
	 * Returns immutable list of excluded columns.
	 *
	 */
	public ImmutableList<String> getExcludedColumns() {
		return excludedColumns;
	}

	/**
	 * Returns unmodifiable list of included columns.
	 *
	 */
	public List<String> getIncludedColumns() {
		return includedColumns;
	}

	public List<String> getIncludedColumnsWithSysId() {
		return includedColumnsWithSysId;
	}

	public List<String> getAllColumnsWithoutIncluded() {
		return allColumnsWithoutIncluded;
	}

	public List<String> getAllColumnsWithoutIncludedWithSysId() {
		return allColumnsWithoutIncludedWithSysId;
	}

	/**
	 * Excluded from Jackson output, since the value is derived from sysColumnsList and sysIdIndex.
	 */
	@JsonIgnore
	public SysColumns getSysColumns() {
		int idx;
		if (SysIdIndex.ALL_KEYS.equals(sysIdIndex)) {
			// for all keys the first sys columns entry is used
			idx = 0;
		} else {
			// For any other index, the entry at that position in sysColumnsList is used.
			idx =  sysIdIndex.getIdx();
		}

		return sysColumnsList.get(idx);
	}
	
	/**
	 * For a plain table, ViewInfo requires one empty prefix, so this returns a single empty
	 * string.
	 */
	public List<String> getTablesPrefixes() {
		return viewInfo.prefixes();
	}

	/**
	 * Returns a structure of {@link SysColumns} entity that should be used for
	 * first simple count operations.
	 * 
	 * @return {@link SysColumns} entity that should be used for first simple count
	 *         operations.
	 */
	public SysColumns getSysColumnsForCount() {
		// Uses the first entry whatever sysIdIndex says, unlike getSysColumns.
		return sysColumnsList.get(0);
	}

	public SysIdIndex getSysIdIndex() {
		return sysIdIndex;
	}

	public ImmutableList<String> getColumns() {
		return columns;
	}

	public ImmutableList<String> getSpecialExcludedColumns() {
		return specialExcludedColumns;
	}

	public TableInfo getTableInfo() {
		return tableInfo;
	}

	public ViewInfo viewInfo() {
		return viewInfo;
	}

	@Override
	public String toString() {
		return "SynchronizationTable{name='" + name + "'}";
	}

}
