/*
 * Hook run on each failure before a retry is decided; an implementation stops the retry by
 * throwing.
 */
package com.lordeTia.ws.connection;

import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.requests.AbstractRequest;

public interface ProblemResolverExceptionHandler {
    void handleException(WebServiceConnectionException e, AbstractRequest request);
}
