/*
 * Wraps an I/O failure as an SncWebServiceException and carries an HTTP status code forward when
 * the cause holds one.
 */
package com.lordeTia.ws.exception;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.ws.SncWebServiceException;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;

public class SncIOException extends SncWebServiceException {

    public SncIOException(String shortDescription, Throwable cause, ResolvableMessageContext resolvableMessageContext) {
        // Without an explicit error code, null is passed as the error code to the four-argument
        // constructor.
        this(null, shortDescription, cause, resolvableMessageContext);
    }

    public SncIOException(ErrorCode errorCode, String shortDescription, Throwable cause, ResolvableMessageContext resolvableMessageContext) {
        // The status code is taken only when the cause is a WebServiceConnectionException; any
        // other cause, including null, gives a null status.
        super(errorCode, shortDescription, cause, resolvableMessageContext, cause instanceof WebServiceConnectionException ? ((WebServiceConnectionException)cause).getHttpResponseStatusCode() : null);
    }

}
