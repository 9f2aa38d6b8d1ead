package com.lordeTia.ws;

import com.lordeTia.util.StringUtilsExtension;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown if a view doesn't exist on given ServiceNow instance. Check the view name.
 */
@ResponseStatus( value = HttpStatus.BAD_REQUEST, reason = "Views don't exist in ServiceNow." )
public class SncWebServiceViewsNotExistException extends SncWebServiceObjectsNotExistException
{
	private final List<String> views;

	/**
	 * Keeps the given list itself, not a copy; the names are joined with ", " into the message,
	 * e.g. "a, b".
	 */
	public SncWebServiceViewsNotExistException( List<String> views )
	{
		super( "Views don't exist in ServiceNow: " + StringUtilsExtension.join( views, ", " ) );
		this.views = views;
	}

	/**
	 * Gets list of views which don't exist in ServiceNow.
	 *
	 * @return list of invalid view names
	 */
	public List<String> getViews()
	{
		return views;
	}
}
