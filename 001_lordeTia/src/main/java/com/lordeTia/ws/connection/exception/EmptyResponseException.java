/*
 * Reports an empty server response with a fixed message, a null error code and no cause, so no
 * nested message is appended.
 */
package com.lordeTia.ws.connection.exception;

public class EmptyResponseException extends WebServiceConnectionException {
    public static final String MESSAGE = "Server return empty response. That could be due to return code 202 with empty body.";

    public EmptyResponseException(AdditionalInfo additionalInfo) {
        super(null, MESSAGE, additionalInfo);
    }
}
