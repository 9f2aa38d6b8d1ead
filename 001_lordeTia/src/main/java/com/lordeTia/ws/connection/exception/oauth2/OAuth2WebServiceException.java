/*
 * Common base for OAuth2 connection failures; it adds no state and hands the error code, short
 * description, cause and additional info unchanged to WebServiceConnectionException.
 */
package com.lordeTia.ws.connection.exception.oauth2;

import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;

public class OAuth2WebServiceException extends WebServiceConnectionException {
    public OAuth2WebServiceException(ErrorCode errorCode, String shortDescription, Throwable cause, AdditionalInfo additionalInfo) {
        super(errorCode, shortDescription, cause, additionalInfo);
    }
}
