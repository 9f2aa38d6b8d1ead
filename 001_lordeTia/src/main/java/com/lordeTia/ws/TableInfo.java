/*
 * Records whether a table has a sys_scope column; fromBoolean returns one of two shared constants
 * instead of building a new instance.
 */
package com.lordeTia.ws;

public class TableInfo
{
	public static final TableInfo HAS_SYS_SCOPE_COLUMN = new TableInfo( true );
	public static final TableInfo NO_SYS_SCOPE_COLUMN = new TableInfo( false );
	private final boolean hasSysScopeColumn;

	public TableInfo( boolean hasSysScopeColumn )
	{
		this.hasSysScopeColumn = hasSysScopeColumn;
	}

	public boolean hasSysScopeColumn()
	{
		return hasSysScopeColumn;
	}

	public static TableInfo fromBoolean( boolean hasSysScopeColumn )
	{
		// For example, fromBoolean(true) returns the HAS_SYS_SCOPE_COLUMN instance itself, with no
		// new object created.
		return hasSysScopeColumn ? HAS_SYS_SCOPE_COLUMN : NO_SYS_SCOPE_COLUMN;
	}

	@Override
	public String toString()
	{
		return "TableInfo{" +
				"hasSysScopeColumn=" + hasSysScopeColumn +
				'}';
	}
}
