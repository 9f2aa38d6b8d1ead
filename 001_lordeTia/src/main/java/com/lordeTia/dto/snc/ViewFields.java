/*
 * Indexes a ViewFieldList two ways during construction: by table name and by view-table sys_id.
 * Each field lands in exactly one list of each map, keeping input order. Both maps are built once,
 * and the getters return them as they are.
 */
package com.lordeTia.dto.snc;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public class ViewFields {
	private final Map<String, ViewFieldList> fieldMap;

	private final Map<String, ViewFieldList> viewSysIdToViewFieldListMap;
	public ViewFields(ViewFieldList viewFieldList) {
		this.fieldMap = Maps.newHashMapWithExpectedSize(viewFieldList.size());
		this.viewSysIdToViewFieldListMap = new HashMap<>(viewFieldList.size());
		for (ViewField viewField : viewFieldList) {
			String tableName = viewField.getTableName();
			String sysIdOfViewTable = viewField.getSysIdOfViewTable();
			// putIfAbsent creates a bucket the first time a key is seen. A null table name or view
			// sys_id is a valid HashMap key, so such fields are grouped under null.
			this.fieldMap.putIfAbsent(tableName, new ViewFieldList());
			this.viewSysIdToViewFieldListMap.putIfAbsent(sysIdOfViewTable, new ViewFieldList());
			this.fieldMap.get(tableName).add(viewField);
			this.viewSysIdToViewFieldListMap.get(sysIdOfViewTable).add(viewField);
		}
	}

	public Map<String, ViewFieldList> getFieldMap() {
		return this.fieldMap;
	}

	public boolean hasViewFields(String tableName) {
		ViewFieldList viewFields = this.fieldMap.get(tableName);
		return viewFields != null && !viewFields.isEmpty();
	}

	/**
	 * Returns null, not an empty list, for an unknown table; hasViewFields covers that case.
	 */
	public ViewFieldList getViewFields(String tableName) {
		return this.fieldMap.get(tableName);
	}

	public Map<String, ViewFieldList> getViewSysIdToViewFieldListMap() {
		return this.viewSysIdToViewFieldListMap;
	}
}
