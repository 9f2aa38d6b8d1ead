/*
 * Data object for one view field read from JSON: the field name, its table, its own sys_id and the
 * sys_id of the view table it belongs to. getSysId returns the field's own sys_id.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ViewField implements SysIdAware {

	@JsonProperty("field")
	private String name;

	@JsonProperty("table")
	private String tableName;

	@JsonProperty("sys_id")
	private String fieldSysId;


	@JsonProperty("view_table")
	private String sysIdOfViewTable;

	public ViewField() {
	}

	/**
	 * Leaves sysIdOfViewTable null, so ViewFields files such a field under the null key of its
	 * view map.
	 */
	public ViewField(String name, String tableName, String fieldSysId) {
		this(name, tableName, fieldSysId, null);
	}

	public ViewField(String name, String tableName, String fieldSysId, String sysIdOfViewTable) {
		this.name = name;
		this.tableName = tableName;
		this.fieldSysId = fieldSysId;
		this.sysIdOfViewTable = sysIdOfViewTable;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFieldSysId() {
		return fieldSysId;
	}

	public void setFieldSysId(String fieldSysId) {
		this.fieldSysId = fieldSysId;
	}

	@Override
	public String getSysId() {
		return fieldSysId;
	}

	public String getSysIdOfViewTable() {
		return sysIdOfViewTable;
	}

	public void setSysIdOfViewTable(String sysIdOfViewTable) {
		this.sysIdOfViewTable = sysIdOfViewTable;
	}
}
