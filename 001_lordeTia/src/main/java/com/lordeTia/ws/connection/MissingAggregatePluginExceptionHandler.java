/*
 * Stops retries of aggregate count requests that fail with a SOAP fault and throws a count
 * exception that names the likely cause instead. A SOAP fault caused by the Glide session being
 * owned by another thread is left to the normal retry handling.
 */
package com.lordeTia.ws.connection;

import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.ws.SncWebServiceCountException;
import com.lordeTia.ws.connection.exception.ExceptionWrapper;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.soap.AggregateRequest;

import org.springframework.stereotype.Component;

@Component
public class MissingAggregatePluginExceptionHandler implements ProblemResolverExceptionHandler {

    @Override
    public void handleException(final WebServiceConnectionException e, final AbstractRequest request) {
        final ExceptionWrapper exceptionWrapper = new ExceptionWrapper(e);
        if (request instanceof AggregateRequest &&
                exceptionWrapper.hasSoapFault() &&
                !exceptionWrapper.isGlideSessionOwnedByAnotherThread()
        ) {
            // Throwing here ends problem resolution before any retry is attempted.
            throw getCorrectCountException(e);
        }
    }

    private SncWebServiceCountException getCorrectCountException(final WebServiceConnectionException e) {
        String concatenatedMessages = ExceptionUtils.getConcatenatedMessages(e);
        // Null messages become empty and matching is case-insensitive, so "Insufficient Rights"
        // also matches.
        concatenatedMessages = concatenatedMessages == null ? "" : concatenatedMessages.toLowerCase();
        if (concatenatedMessages.contains("insufficient rights")) {
            return new SncWebServiceCountException(
                    "Insufficient rights to query count. Please check if you have proper rights for reading this table.",
                    e);
        } else {
            // Every other fault is reported as a missing plugin, a wrongly defined view or an
            // invalid encoded query.
            return new SncWebServiceCountException(
                    "It was not possible to get count of records, please check that you have activated \"Aggregate Web Service\" plugin. " +
                            "If you have the plugin and you are synchronizing a view please make sure your view is defined correctly. " +
                            "If you have set encoded query please make sure it is valid.", e);
        }
    }
}
