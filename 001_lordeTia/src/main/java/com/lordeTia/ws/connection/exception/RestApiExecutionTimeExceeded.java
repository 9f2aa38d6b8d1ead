/*
 * Reports a REST transaction that ServiceNow cancelled for running too long, under the
 * transaction-cancelled error code. The public constructor uses the fixed quota message, while the
 * protected one lets subclasses supply their own text.
 */
package com.lordeTia.ws.connection.exception;

import com.lordeTia.service.mirror.errors.ErrorCode;

public class RestApiExecutionTimeExceeded extends WebServiceConnectionException {
    private static final String MESSAGE = "REST API: Transaction was running too long and ServiceNow cancelled it. Please increase Transaction Quota in ServiceNow.";

    protected RestApiExecutionTimeExceeded(String message, Throwable cause, AdditionalInfo additionalInfo) {
        super(ErrorCode.SERVICE_NOW_REST_TRANSACTION_CANCELLED, message, cause, additionalInfo);
    }

    public RestApiExecutionTimeExceeded(Throwable cause, AdditionalInfo additionalInfo) {
        this(MESSAGE, cause, additionalInfo);
    }
}
