package com.lordeTia.ws;

import com.lordeTia.util.StringUtilsExtension;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown if a table doesn't exist on given ServiceNow instance. Check the table name.
 */
@ResponseStatus( value = HttpStatus.BAD_REQUEST, reason = "Tables don't exist in ServiceNow." )
public class SncWebServiceTablesNotExistException extends SncWebServiceObjectsNotExistException
{
	private final List<String> tables;

	/**
	 * Keeps the given list itself, not a copy; the names are joined with ", " into the message,
	 * e.g. "a, b".
	 */
	public SncWebServiceTablesNotExistException( List<String> tables )
	{
		super( "Tables don't exist in ServiceNow: " + StringUtilsExtension.join( tables, ", " ) );
		this.tables = tables;
	}

	/**
	 * Get list of tables which don't exist in ServiceNow.
	 *
	 * @return list of invalid table names
	 */
	public List<String> getTables()
	{
		return tables;
	}
}
