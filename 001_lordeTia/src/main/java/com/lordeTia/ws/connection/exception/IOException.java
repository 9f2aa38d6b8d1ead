/*
 * Reports a failure to reach the ServiceNow server and puts the target URL into its fixed message.
 * ConnectionExceptionHandler throws it for a top-level WebServiceException.
 */
package com.lordeTia.ws.connection.exception;

import com.lordeTia.service.mirror.errors.ErrorCode;

public class IOException extends WebServiceConnectionException {
    private static final String PLACEHOLDER = "{}";
    private static final String MESSAGE = "Unable to connect to ServiceNow server (" + PLACEHOLDER + ").";
    private static final String NULL_URL = "null";

    public IOException(Throwable cause, String url, AdditionalInfo additionalInfo) {
        super(ErrorCode.SERVICE_NOW_GENERIC_CONNECTION_ISSUE, getIoExceptionMessage(url), cause, additionalInfo);
    }

    /**
     * A null URL shows as "null"; a URL of "example" yields "Unable to connect to ServiceNow
     * server (example).".
     */
    private static String getIoExceptionMessage(String url) {
        if (url == null) {
            url = NULL_URL;
        }
        return MESSAGE.replace(PLACEHOLDER, url);
    }
}
