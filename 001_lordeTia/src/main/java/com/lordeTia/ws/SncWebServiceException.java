/*
 * Carries an optional HTTP response code next to the error code, message and cause kept by the
 * parent exception; the other subclasses in this package reuse its constructors.
 */
package com.lordeTia.ws;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;

import java.util.Optional;

public class SncWebServiceException extends LordeTiaException
{
	/**
	 * Never null: every constructor sets it, and it stays empty unless the five-argument
	 * constructor gets a non-null code.
	 */
	private Optional<Integer> httpResponseCode;

	public SncWebServiceException( String message )
	{
		super( message );
		this.httpResponseCode = Optional.empty();
	}

	public SncWebServiceException( String message, Throwable cause )
	{
		// Delegates with a null error code, so the HTTP code stays empty.
		this( null, message, cause );
	}

	public SncWebServiceException( ErrorCode errorCode, String message, Throwable cause )
	{
		super( errorCode, message, cause );
		this.httpResponseCode = Optional.empty();
	}

	public SncWebServiceException( ErrorCode errorCode, String message, Throwable cause, ResolvableMessageContext resolvableMessageContext, Integer httpResponseCode )
	{
		super( errorCode, message, resolvableMessageContext, cause );
		// A null code becomes an empty Optional, since Optional.of would throw on null.
		if ( httpResponseCode == null )
			this.httpResponseCode = Optional.empty();
		else
			this.httpResponseCode = Optional.of( httpResponseCode );
	}

	public Optional<Integer> getHttpResponseCode()
	{
		return httpResponseCode;
	}
}
