/*
 * Groups table columns by table name, keeping only tables from a given list, and reports which of
 * those tables lack a sys_id column.
 */
package com.lordeTia.ws;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TablesAndItsColumnsMap extends HashMap<String, TableColumnList>
{
	public TablesAndItsColumnsMap()
	{
	}

	public TablesAndItsColumnsMap( ImmutableList<String> sys_scope, TableColumnList tableColumnList )
	{
		this();
		// Every listed table gets an empty entry first, so a table with no columns at all is still
		// present and later reported as lacking sys_id.
		sys_scope.forEach( table -> put( table, new TableColumnList() ) );

		for ( TableColumn tableColumn : tableColumnList )
		{
			// Columns of tables not in the list are dropped; kept columns are added as deepCopy
			// results, not the input objects.
			if ( get( tableColumn.getTableName() ) != null )
				get( tableColumn.getTableName() ).add( tableColumn.deepCopy() );
		}
	}

	public List<String> getTablesWithoutSysIdColumn( ImmutableSet<String> sncTablesIgnoreList )
	{
		List<String> tables = new ArrayList<>( 0 );
		for ( Entry<String, TableColumnList> entry : entrySet() )
		{
			// Ignored tables are skipped even without sys_id; result order follows HashMap
			// iteration, so it is not fixed.
			if ( entry.getValue().containsColumn( "sys_id" ) || sncTablesIgnoreList.contains( entry.getKey() ) )
				continue;
			tables.add( entry.getKey() );
		}
		return tables;
	}
}
