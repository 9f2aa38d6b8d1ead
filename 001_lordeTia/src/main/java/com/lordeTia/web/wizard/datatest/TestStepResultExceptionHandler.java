/*
 * Turns an exception raised during a connection test step into a TestStepResult with a localized
 * explanation. handle runs through an ordered chain of checks, and the first match decides. The
 * checks cover unauthorized or forbidden responses reported by ExceptionWrapper, an unknown host,
 * proxy port trouble, proxy authentication and a missing Performance API. Anything else gets a
 * generic message for that step. Messages come from TestMessageAccessor, and the connection info
 * supplies the API type, auth type and proxy details the checks compare against.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.ws.connection.exception.ExceptionWrapper;
import com.lordeTia.ws.exception.SncIOException;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.impl.ApiType;

import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestStepResultExceptionHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final TestMessageAccessor testMessageAccessor;
    private final BaseUrlProvider baseUrlProvider;

    public TestStepResultExceptionHandler(TestMessageAccessor testMessageAccessor, BaseUrlProvider baseUrlProvider) {
        this.testMessageAccessor = testMessageAccessor;
        this.baseUrlProvider = baseUrlProvider;
    }


    public TestStepResult handle(Exception e, String stepName, ServiceNowConnectionInfo connectionInfo,
                          boolean successWhenServiceNowResponded) {
        logger.info("Test of ServiceNow connection ended up with an exception: {}", e.getMessage(), e);

        // rootCause is the deepest cause in the chain. causeMessage sums up only the direct cause
        // and is empty when there is none, so the contains checks below then simply fail.
        Throwable rootCause = ExceptionUtils.getRootCause(e);
        String causeMessage = ExceptionUtils.getMessage(e.getCause());
        ExceptionWrapper eWrapper = new ExceptionWrapper(e);
        boolean isRestRequest = ApiType.isRestOrPerformance(connectionInfo.getApiType());

        TestStepResult result;
        // When the caller only needs proof that the server answered, unauthorized or forbidden
        // counts as success before any error mapping. Otherwise an OAuth2 auth type gets its own
        // access-denied text.
        if ((eWrapper.isUnauthorized() || eWrapper.isAccessForbidden()) && successWhenServiceNowResponded) {
            result = new TestStepResult(TestResultType.SUCCESS);
        } else if (eWrapper.isUnauthorized() && AuthType.OAUTH2.name().equalsIgnoreCase(connectionInfo.getAuthType())) {
            result = TestStepResult.getError(getMessage("accessDeniedOAuth2"));
        } else if (eWrapper.isUnauthorized()) {
            result = TestStepResult.getError(getMessage("accessDenied"));
        } else if (eWrapper.isAccessForbidden() && isRestRequest) {
            if (ApiType.PERFORMANCE.matches(connectionInfo.getApiType())) {
                result = TestStepResult.getError(getMessage("performanceRestAccessForbidden"));
            } else {
                result = TestStepResult.getError(getMessage("restAccessForbidden"));
            }
        } else if (eWrapper.isAccessForbidden()) {
            result = TestStepResult.getError(getMessage("accessForbidden"));
        } else if (rootCause instanceof UnknownHostException) {
            // An unknown host is blamed on the proxy only when a proxy host is set and appears in
            // the cause message; otherwise the target URL is reported.
            if (StringUtils.isNotEmpty(connectionInfo.getProxyHost()) && causeMessage.contains(connectionInfo.getProxyHost())) {
                result = TestStepResult.getError(getMessage("unknownProxyHost", connectionInfo.getProxyUrl()));
            } else {
                result = TestStepResult.getError(getMessage("unknownHost", connectionInfo.getUrl()));
            }
        } else if (causeMessage.contains("port out of range") || (rootCause instanceof ConnectException && StringUtils.isNotEmpty(connectionInfo.getProxyHost()) && causeMessage.contains(connectionInfo.getProxyHost() + ":" + connectionInfo.getProxyPort()))) {
            result = TestStepResult.getError(getMessage("verifyProxyPort", connectionInfo.getProxyHost(), connectionInfo.getProxyPort()));
        } else if (eWrapper.isProxyAuthRequired()) {
            result = TestStepResult.getError(getMessage("proxyAuthRequired"));
        } else if (ApiType.PERFORMANCE.matches(connectionInfo.getApiType())
                && e instanceof SncIOException
                && ((SncIOException) e).getHttpResponseCode().isPresent()
                && ((SncIOException) e).getHttpResponseCode().get() == 400
                && com.lordeTia.util.lang.ExceptionUtils.getConcatenatedMessages(e).contains("Requested URI does not represent any resource")) {
            // A 400 response with that text from the Performance API means the resource is absent.
            // It still counts as success when only a response is needed; otherwise the message
            // names the base URL.
            if (successWhenServiceNowResponded) {
                result = new TestStepResult(TestResultType.SUCCESS);
            } else {
                result = TestStepResult.getError(getMessage("performanceApi.notInstalled", baseUrlProvider.getValue()));
            }
        } else {
            // For example, step connection gives the key genericFail.connection, which
            // TestMessageAccessor then tries under its prefix first.
            result = TestStepResult.getError(getMessage("genericFail." + stepName));
        }
        return result;
    }

    public String getMessage(String messageKey, Object... args) {
        return testMessageAccessor.getMessage(messageKey, args);
    }
}
