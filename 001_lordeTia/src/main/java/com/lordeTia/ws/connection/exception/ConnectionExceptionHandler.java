/*
 * Turns a failure from a ServiceNow web service call into a specific exception and always throws;
 * the method never returns normally. rethrowProperException runs its tests in a fixed order, and
 * the first match wins: the response body text, then JSON parse failures on the REST API, then
 * OAuth2 denial, then keywords in the lower-cased message, then the exception type. Each exception
 * except the aggregate-plugin one carries an AdditionalInfo built from the call context. The API
 * type from ServiceNowConfig decides whether parse failures count as cancelled transactions.
 */
package com.lordeTia.ws.connection.exception;

import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.SncAggregatePluginDisabledException;
import com.lordeTia.ws.connection.exception.oauth2.AccessTokenDeniedOAuth2WebServiceException;
import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.impl.rest.json.deserializers.LordeTiaJsonParseException;
import com.lordeTia.ws.requests.AbstractRequest;

import java.util.Objects;

import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.ws.WebServiceException;

import tools.jackson.core.JacksonException;

@Component
public class ConnectionExceptionHandler {
    private final ServiceNowConfig serviceNowConfig;

    public ConnectionExceptionHandler(ServiceNowConfig serviceNowConfig) {
        this.serviceNowConfig = serviceNowConfig;
    }

    /**
     * Any context argument may be null; each is stored as-is in AdditionalInfo. Earlier rules beat
     * later, looser ones. For example, a 401 response whose message is "401 Unauthorized:
     * access_denied", with an OAuth2AuthorizationException in the chain, becomes
     * AccessTokenDeniedOAuth2WebServiceException rather than UnauthorizedException.
     */
    public void rethrowProperException(Exception originalException, String url, AbstractRequest request, Integer httpResponseStatusCode, NodeId requestNodeId, NodeId responseNodeId, Long durationInMilliseconds, ApiType apiType) throws WebServiceConnectionException {
        // Lower-casing lets the keyword checks below ignore case. The value stays null when there
        // is no message, and then every keyword rule is skipped.
        String lowerCaseMessage = null;
        if (originalException.getMessage() != null) {
            lowerCaseMessage = originalException.getMessage().toLowerCase();
        }

        WebServiceConnectionException.AdditionalInfo additionalInfo = new WebServiceConnectionException.AdditionalInfo(
                request,
                httpResponseStatusCode,
                requestNodeId,
                responseNodeId,
                durationInMilliseconds
        );

        // Only the top-level exception is tested here, and the body match is case-sensitive.
        // Because it runs first, a body that contains this phrase wins over every other rule.
        if (originalException instanceof RestClientResponseException) {
            String responseBodyAsString = ((RestClientResponseException) originalException).getResponseBodyAsString();
            if (responseBodyAsString.contains("maximum execution time exceeded")) {
                throw new RestApiExecutionTimeExceeded(originalException, additionalInfo);
            }
        }
        /*
         * On the REST API, a response body that cannot be parsed as JSON is treated as a transaction
         * cancelled by ServiceNow, unless a more specific parse error is available.
         */
        if (
                ApiType.isRestOrPerformance(serviceNowConfig.getApi())
                        && ExceptionUtils.containsExceptionOfType(originalException, JacksonException.class)
        ) {
            // A LordeTiaJsonParseException anywhere in the cause chain takes precedence. Its
            // error field becomes the message.
            if (ExceptionUtils.containsExceptionOfType(originalException, LordeTiaJsonParseException.class)) {
                LordeTiaJsonParseException smEx = ExceptionUtils.findExceptionByType(originalException, LordeTiaJsonParseException.class);
                throw new InternalServerException(smEx.getErrorField(), smEx, additionalInfo);
            } else {
                throw new RestApiParsingErrorExecutionTimeExceeded(originalException, additionalInfo);
            }
        }

        // The OAuth2 exception may sit anywhere in the cause chain, but "access_denied" is
        // searched only in the top-level message. The status must be exactly 401, and a null
        // status never matches.
        OAuth2AuthorizationException oAuth2Exception = ExceptionUtils.findExceptionByType(originalException, OAuth2AuthorizationException.class);
        if (oAuth2Exception != null
                && Objects.equals(httpResponseStatusCode, 401)
                && lowerCaseMessage != null && lowerCaseMessage.contains("access_denied")
        ) {
            throw new AccessTokenDeniedOAuth2WebServiceException(originalException, additionalInfo);
        }
        // Both words are required, as in "401 Unauthorized". A message that contains only
        // "unauthorized" falls through to the later checks.
        if (lowerCaseMessage != null && lowerCaseMessage.contains("unauthorized") && lowerCaseMessage.contains("401")) {
            throw new UnauthorizedException(originalException, additionalInfo);
        }
        // A message such as "connect timed out" matches here, but "Read timed out" does not,
        // because it lacks "connect".
        if (lowerCaseMessage != null && lowerCaseMessage.contains("connect") && lowerCaseMessage.contains("timed out")) {
            throw new ConnectionTimeoutException(originalException, additionalInfo);
        }
        if (lowerCaseMessage != null && lowerCaseMessage.contains("not found") && lowerCaseMessage.contains("404")) {
            throw new NotFoundException(originalException, additionalInfo);
        }
        // This exception is built without AdditionalInfo, so the request context is not attached
        // to it.
        if (lowerCaseMessage != null && lowerCaseMessage.contains("unsupported action: aggregate")) {
            throw new SncAggregatePluginDisabledException("Aggregate plugin is disabled.", originalException);
        }
        // Only a top-level WebServiceException is matched. Its message shows the URL, or "null"
        // when no URL was given.
        if (originalException instanceof WebServiceException) {
            throw new com.lordeTia.ws.connection.exception.IOException(originalException, url, additionalInfo);
        }

        // generic REST error, hiding internal classes with a nice message for the customer
        HttpClientErrorException httpClientErrorEx = ExceptionUtils.findExceptionByType(originalException, HttpClientErrorException.class);
        if (httpClientErrorEx != null) {
            // include the response body so that the customer can see more details
            String restExceptionBody = getRestExceptionBody(httpClientErrorEx);

            throw new WebServiceConnectionException(ErrorCode.SERVICE_NOW_GENERIC_CONNECTION_ISSUE, "REST API communication error occurred: " + restExceptionBody, originalException, additionalInfo);
        }

        // unable to detect the error - building a quite generic exception with full internal exception stacktrace
        throw new WebServiceConnectionException(ErrorCode.SERVICE_NOW_GENERIC_CONNECTION_ISSUE, "Web service communication error occurred.", originalException, additionalInfo);
    }

    /**
     * If reading the body fails for any reason, the empty string is used, so the caller still
     * throws its REST error, just without detail text.
     */
    private String getRestExceptionBody(HttpClientErrorException httpClientErrorEx) {
        String restExceptionBody;
        try {
            restExceptionBody = httpClientErrorEx.getResponseBodyAsString();
        } catch (Exception e) {
            restExceptionBody = "";
        }
        return restExceptionBody;
    }
}
