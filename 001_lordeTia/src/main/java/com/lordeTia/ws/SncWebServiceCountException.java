package com.lordeTia.ws;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.lang.ExceptionUtils;

import java.util.Optional;

public class SncWebServiceCountException extends SncWebServiceException
{

	public SncWebServiceCountException( String message, Throwable cause )
	{
		// Takes the error code of the first LordeTiaException found in the cause that carries
		// one; otherwise uses the generic connection issue code.
		super( ExceptionUtils.findExceptionsByType( cause, LordeTiaException.class ).stream()
		                     .map( sme -> ( (LordeTiaException) sme ).getErrorCode() )
		                     .filter( Optional::isPresent )
		                     .findFirst()
		                     .orElseGet( Optional::empty )
		                     .orElse( ErrorCode.SERVICE_NOW_GENERIC_CONNECTION_ISSUE ), message, cause );
	}

}
