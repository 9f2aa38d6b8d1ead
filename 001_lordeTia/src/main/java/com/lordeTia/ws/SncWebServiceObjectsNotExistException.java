package com.lordeTia.ws;

/**
 * Thrown if a table or view required for executing the request doesn't exist in ServiceNow.
 */
public abstract class SncWebServiceObjectsNotExistException extends SncWebServiceException
{
	/**
	 * Only the message is set; no error code or HTTP response code is given.
	 */
	public SncWebServiceObjectsNotExistException( String s )
	{
		super( s );
	}
}
