/*
 * Wraps a caught Throwable and answers questions about it: whether a SOAP fault is in its cause
 * chain, whether it carries a given HTTP status, and whether known ServiceNow messages appear. A
 * status check passes if either source matches: the status code read from the wrapped exception's
 * own type, or a text search over the concatenated messages of the chain.
 */
package com.lordeTia.ws.connection.exception;

import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.ws.SncWebServiceException;

import jakarta.annotation.Nullable;

import org.springframework.web.client.HttpClientErrorException;
import org.springframework.ws.soap.client.SoapFaultClientException;

public class ExceptionWrapper {
    /**
     * May be null; findBySoapFault returns null in that case.
     */
    private final Throwable e;

    public ExceptionWrapper(Throwable e) {
        this.e = e;
    }

    public Exception findBySoapFault() {
        if (this.e == null) return null;
        return findBySoapFault(this.e);
    }

    public boolean hasSoapFault() {
        return findBySoapFault() != null;
    }

    /**
     * Follows getCause() recursively and returns the first SoapFaultClientException it finds, or
     * null once the chain ends.
     */
    private Exception findBySoapFault(Throwable e) {
        if (e == null) {
            return null;
        } else {
            if (e instanceof SoapFaultClientException) {
                return (SoapFaultClientException) e;
            } else {
                return findBySoapFault(e.getCause());
            }
        }
    }

    public boolean isGlideSessionOwnedByAnotherThread() {
        String exceptionMessages = ExceptionUtils.getConcatenatedMessages(e);
        return exceptionMessages.contains("Attempt to use GlideSession owned by another thread.");
    }

    public boolean isAccessForbidden() {
        return isResponse(403, "Forbidden");
    }

    public boolean isUnauthorized() {
        return isResponse(401, "Unauthorized");
    }

    public boolean isProxyAuthRequired() {
        return isResponse(407, "Proxy Authentication Required");
    }

    /**
     * For example, isResponse(404, "Not Found") is true when the status code is 404. It is also
     * true when any message in the chain contains "Not Found [404]" or "404 Not Found". The text
     * match is case-sensitive.
     */
    public boolean isResponse(int httpStatus, String message) {
        Integer statusCode = getHttpStatusCode();
        String exceptionMessages = ExceptionUtils.getConcatenatedMessages(e);

        boolean statusCodeMatches = statusCode != null && statusCode.equals(httpStatus);
        boolean messageMatches = exceptionMessages.contains(message + " [" + httpStatus + "]") || exceptionMessages.contains(httpStatus + " " + message);

        // either http status code matches or the message matches
        return statusCodeMatches || messageMatches;
    }

    @Nullable
    private Integer getHttpStatusCode() {
        Integer statusCode = null;
        if (e instanceof WebServiceConnectionException) {
            statusCode = ((WebServiceConnectionException) e).getHttpResponseStatusCode();
        } else if (e instanceof SncWebServiceException && ((SncWebServiceException) e).getHttpResponseCode().isPresent()) {
            statusCode = ((SncWebServiceException) e).getHttpResponseCode().get();
        } else if (e instanceof HttpClientErrorException) {
            statusCode = ((HttpClientErrorException) e).getStatusCode().value();
        }
        return statusCode;
    }

    /**
     * Tests for this package's IOException subclass, not java.io.IOException, and only by message
     * text. The matching text can come from the nested message that WebServiceConnectionException
     * appends.
     */
    public boolean isWebServiceNotFound() {
        return e instanceof IOException && e.getMessage() != null && e.getMessage().contains("Web service not found");
    }
}
