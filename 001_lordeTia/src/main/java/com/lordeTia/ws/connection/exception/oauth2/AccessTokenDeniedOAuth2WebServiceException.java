/*
 * Signals that an OAuth2 access-token request was denied, always tagging the exception with the
 * SERVICE_NOW_OAUTH2_GET_TOKEN_ACCESS_DENIED error code and that code's short description, and
 * passing the cause and additional info through.
 */
package com.lordeTia.ws.connection.exception.oauth2;

import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;

public class AccessTokenDeniedOAuth2WebServiceException extends OAuth2WebServiceException {
    public AccessTokenDeniedOAuth2WebServiceException(Throwable cause, WebServiceConnectionException.AdditionalInfo additionalInfo) {
        super(ErrorCode.SERVICE_NOW_OAUTH2_GET_TOKEN_ACCESS_DENIED, ErrorCode.SERVICE_NOW_OAUTH2_GET_TOKEN_ACCESS_DENIED.getShortDescription(), cause, additionalInfo);
    }
}
