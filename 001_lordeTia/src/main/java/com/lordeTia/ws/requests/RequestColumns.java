package com.lordeTia.ws.requests;

import com.lordeTia.util.collections.ListUtils;

import java.util.List;

/**
 * A record to hold the included and excluded columns for a request.
 * This is just a simple pair of two lists, nothing else is needed.
 * It is used to separate columns in a ServiceNow table where certain columns
 * are excluded from an incoming request.
 */
public record RequestColumns(
	List<String> included,
	List<String> excluded)
{
	/**
	 * Create a new RequestColumns object from a list of all columns and a list of included columns.
	 *
	 * @param all		all columns in the table
	 * @param included	included columns in the request (typically constants)
	 * @return the request columns object
	 */
	public static RequestColumns allAndIncluded(List<String> all, List<String> included)
	{
		// The included list is stored as given, not copied. The excluded list comes from
		// ListUtils.subtract of all and included.
		return new RequestColumns(
			included,
			ListUtils.subtract(all, included)
		);
	}
}
