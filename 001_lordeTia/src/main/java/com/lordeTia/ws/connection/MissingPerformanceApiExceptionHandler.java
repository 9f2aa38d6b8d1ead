/*
 * Stops retries when the server reports that the requested URI is not a resource, passing the
 * failure to the localized rethrower, which always throws.
 */
package com.lordeTia.ws.connection;

import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.requests.AbstractRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MissingPerformanceApiExceptionHandler implements ProblemResolverExceptionHandler {

    @Autowired
    private LocalizedConnectionExceptionRethrower localizedConnectionExceptionRethrower;

    @Override
    public void handleException(final WebServiceConnectionException e, final AbstractRequest request) {
        // Matches the text anywhere in the concatenated messages of the exception.
        if (ExceptionUtils.getConcatenatedMessages(e)
                .contains("Requested URI does not represent any resource")) {

            localizedConnectionExceptionRethrower.rethrowException(e);
        }
    }
}
