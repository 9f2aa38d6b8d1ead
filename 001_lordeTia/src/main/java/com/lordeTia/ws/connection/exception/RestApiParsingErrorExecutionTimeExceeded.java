/*
 * Used for REST responses that could not be parsed when no more specific parse error was found. It
 * changes only the message, to a more tentative wording, and keeps the parent's error code.
 */
package com.lordeTia.ws.connection.exception;

public class RestApiParsingErrorExecutionTimeExceeded extends RestApiExecutionTimeExceeded {
    private static final String MESSAGE = "REST API: ServiceNow returned an invalid response without any error message. Most probably, the transaction was running too long and ServiceNow cancelled it. Please increase Transaction Quota in ServiceNow.";

    public RestApiParsingErrorExecutionTimeExceeded(Throwable cause, AdditionalInfo additionalInfo) {
        super(MESSAGE, cause, additionalInfo);
    }
}
