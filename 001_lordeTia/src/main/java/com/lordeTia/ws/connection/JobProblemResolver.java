/*
 * Handles a failed web service call by either giving up or resending the same request after
 * cleanup and a pause. Each registered exception handler sees the failure first and may throw. The
 * auth issue handler then reports whether the failure was an OAuth token problem. A token problem
 * lifts the retry limit, skips the wait and keeps the try number. Empty or HTTP 202 responses,
 * missing HTTP responses and other failures each choose their own session reset and wait schedule.
 * The resend goes through the connector held in the current request context, with a new context
 * that carries the next try number.
 */
package com.lordeTia.ws.connection;

import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerHolder;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.util.thread.ExecutionSleeper;
import com.lordeTia.ws.connection.exception.DebugFailureException;
import com.lordeTia.ws.connection.exception.EmptyResponseException;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.httpclient.UserSessionCleaner;
import com.lordeTia.ws.impl.rest.oauth.OAuth2AuthorizedClients;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.http.NoHttpResponseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import static com.lordeTia.service.mirror.logger.MirrorLogger.MessageType.DEBUG;
import static com.lordeTia.service.mirror.logger.MirrorLogger.MessageType.ERROR;
import static com.lordeTia.service.mirror.logger.MirrorLogger.MessageType.NORMAL;
import static com.lordeTia.service.mirror.logger.MirrorLogger.MessageType.WARNING;

/**
 * <p>Ensures that the incoming problem is resolved before the original request was repeated.</p>
 * <p>Before the re-try, it might be necessary to clear user sessions, etc.</p>
 */
public class JobProblemResolver implements ProblemResolver {

    /**
     * Wait in seconds before each retry, indexed by try number minus one; tries past its end reuse
     * the last entry.
     */
    private List<Integer> retryWaiting;
    /**
     * Same scheme as retryWaiting, but used only for empty-body or HTTP 202 responses.
     */
    private List<Integer> emptyResponseRetryWaiting;
    /**
     * Tries above this count are not retried unless the failure was an OAuth token issue.
     */
    private Integer maxRetryCount;

    @Autowired
    private RethrowProblemResolver rethrowProblemResolver;

    @Autowired
    private UserSessionCleaner userSessionCleaner;

    /**
     * Starts as an empty list until injection replaces it; every handler runs on each failure
     * before any retry decision.
     */
    @Autowired
    private List<ProblemResolverExceptionHandler> exceptionHandlers = List.of();

    @Autowired
    private ExecutionSleeper executionSleeper;

    @Autowired
    protected SyncRunInterruptionChecker interruptionChecker;

    /**
     * The ifPresent calls below clear cached OAuth2 clients only when one is provided.
     */
    @Autowired(required = false)
    private Optional<OAuth2AuthorizedClients> oAuth2AuthorizedClients;

    @Autowired
    private AuthIssueHandler authIssueHandler;

    /**
     * Converts the exception's millisecond duration to seconds for the log messages, e.g. 2500 ms
     * gives 2.5.
     */
    private float getDurationInSecond(final WebServiceConnectionException e) {
        return e.getDurationInMilliseconds() / 1000f;
    }

    /**
     * Ensures that the incoming problem is resolved before the original request was repeated.<br>
     * Before the re-try, it might be necessary to clear user sessions, etc.
     *
     * @param e                  the exception that holds information about the problem
     * @param request            original request
     * @param classType          the expected response class type (can be any simple type or collection of such)<br>
     *                           Null means that the response was not expected.
     * @param batchClass         the class representing one item of the expected response (should be <i>com.lordeTia.ws.model.Item</i> or it's subclass).
     *                           Null means that the response was not expected.
     * @param unmarshallerData   data that are necessary for unmarshalling, such as column types, etc.
     * @param requestContext     contains request state information like number of tries etc.<br>
     *                           Do not pass <i>null</i> here, it shall be used for information aggregation.
     */
    @Override
    public <T, U> T resolve(
            final WebServiceConnectionException e,
            final AbstractRequest request,
            final Class<T> classType,
            final Class<U> batchClass,
            final UnmarshallerData unmarshallerData,
            final RequestContext requestContext,
            final Consumer<U> responseConsumer
    ) {
        // Handlers run before anything else and may throw a more specific exception, which ends
        // resolution without any retry.
        exceptionHandlers.forEach(handler -> handler.handleException(e, request));

        final Integer tryNumber = requestContext.getTryNumber();

        final float durationInSeconds = getDurationInSecond(e);

        // Runs before the retry-limit check because its result decides whether the limit applies,
        // whether to wait and whether the try number advances.
        final AuthIssueHandler.Result authIssueResult = authIssueHandler.handle(
                e, request, classType, batchClass, unmarshallerData, requestContext, responseConsumer);

        // A DebugFailureException anywhere in the chain goes straight to the rethrow resolver,
        // which always throws, so no retry follows.
        if (ExceptionUtils.getRootCause(e) != null &&
                ExceptionUtils.containsExceptionOfType(e, DebugFailureException.class)) {

            rethrowProblemResolver.resolve(
                    e, request, classType, batchClass, unmarshallerData, requestContext, responseConsumer);
        }

        // Example: with maxRetryCount 3, try 4 gives up here; an OAuth token issue passes at any
        // count because its retries do not advance the try number.
        if (tryNumber > this.maxRetryCount && !authIssueResult.oAuthTokenIssue()) {
            log(String.format("The server responded with message '%s'. HTTP status code: %s. Duration: %.2f seconds. " +
                            "No other retry will be executed. You can change the settings for WS request retrying in your config file. " +
                            "Full original stacktrace is in the following message.",
                    e.getMessage(), formatHttpCode(e.getHttpResponseStatusCode()), durationInSeconds),
                    WARNING);
            log(ExceptionUtils.getStackTrace(e), ERROR);
            // The rethrow resolver always throws a localized exception, so this return never
            // yields a value.
            return rethrowProblemResolver.resolve(
                    e, request, classType, batchClass, unmarshallerData, requestContext, responseConsumer);
        }

        final Integer httpResponseCode = e.getHttpResponseStatusCode();
        final Integer waitingInSeconds;

        // An empty body or HTTP 202 uses the separate empty-response wait schedule.
        if (e instanceof EmptyResponseException || (httpResponseCode != null && httpResponseCode.equals(202))) {

            // Exactly on the last allowed try, the sessions for the request and response nodes and
            // any OAuth2 clients are cleared, and the request is resent without waiting, so the
            // final attempt runs on a new session.
            if (Objects.equals(tryNumber, this.maxRetryCount)) {
                log(
                        String.format("The server responded with empty response body. " +
                                        "HTTP status code: %s. Resetting the session.",
                                formatHttpCode(e.getHttpResponseStatusCode())),
                        WARNING);

                userSessionCleaner.clearUserSessionsByNodeId(e.getRequestNodeId(), e.getResponseNodeId());
                oAuth2AuthorizedClients.ifPresent(OAuth2AuthorizedClients::clear);
                waitingInSeconds = 0;
            } else {
                log(String.format("The server responded with empty response body. HTTP status code: %s. " +
                                        "That means ServiceNow is busy preparing the response or ServiceNow is " +
                                        "overloaded with requests which it cannot service anymore. LordeTia will try " +
                                        "to send the same request several times and if it won't receive any response it will " +
                                        "send the request one more time with a new session.",
                                formatHttpCode(e.getHttpResponseStatusCode())),
                        WARNING);

                // Example: schedule 5,10,30 and try 2 gives 10 seconds; try 5 is past the end and
                // gives the last entry, 30.
                waitingInSeconds = getWaitingInterval(tryNumber, this.emptyResponseRetryWaiting);
            }
        } else {
            // Token problems are resent without any pause.
            if (authIssueResult.oAuthTokenIssue()) {
                log("Not waiting before re-try: it was auth token issue.", DEBUG);
                waitingInSeconds = 0;
            } else {
                // With no HTTP response at all the session is reset; from the second-to-last try
                // on, e.g. try 2 of 3, all user sessions are cleared rather than only those of the
                // nodes involved.
                if (ExceptionUtils.containsExceptionOfType(e, NoHttpResponseException.class)) {
                    if (tryNumber >= this.maxRetryCount - 1) {
                        log("The server did not respond. Resetting all sessions.", WARNING);
                        userSessionCleaner.clearUserSessions();
                    } else {
                        log("The server did not respond. Resetting the session.", WARNING);
                        userSessionCleaner.clearUserSessionsByNodeId(e.getRequestNodeId(), e.getResponseNodeId());
                    }

                    oAuth2AuthorizedClients.ifPresent(OAuth2AuthorizedClients::clear);
                    waitingInSeconds = getWaitingInterval(tryNumber, this.retryWaiting);
                } else {
                    // Any other failure is only logged and then waits on the normal schedule,
                    // keeping the sessions.
                    log(String.format("The server responded with message '%s'. HTTP status code: %s. " +
                                    "Duration: %.2f seconds. Retry will be executed.",
                            e.getMessage(), formatHttpCode(e.getHttpResponseStatusCode()), durationInSeconds), WARNING);

                    waitingInSeconds = getWaitingInterval(tryNumber, this.retryWaiting);
                }
            }
        }

        final int nextTryNumber;

        // Token issues keep the same try number so they do not use up retries; the auth issue
        // count travels separately in the new context.
        if (authIssueResult.oAuthTokenIssue()) {
            nextTryNumber = tryNumber;
        } else {
            nextTryNumber = tryNumber + 1;
        }

        // The wait comes before the resend, and the interruption checker is consulted during it.
        waitForSeconds(waitingInSeconds);
        log("Resending the WS request", NORMAL);

        // A new context is built because RequestContext has no setters; the connector and resolver
        // are carried over unchanged.
        final var newRequestContext = new RequestContext(
                requestContext.getSncConnector(),
                requestContext.getProblemResolver(),
                nextTryNumber,
                authIssueResult.authIssueNumber()
        );

        // Resends the unchanged request through the same connector; its result, or whatever its
        // own failure handling yields, becomes the result of this call.
        return requestContext.getSncConnector().getResponseFor(
                request,
                classType,
                batchClass,
                unmarshallerData,
                newRequestContext,
                responseConsumer
        );
    }

    /**
     * Sleeps one second at a time and checks for interruption before each second; a wait of zero
     * returns at once.
     */
    private void waitForSeconds(final Integer waitingInSeconds) {
        for (int i = 0; i < waitingInSeconds; i++) {
            interruptionChecker.check();
            executionSleeper.sleepForSecond();
        }
    }

    /**
     * Maps a 1-based try number onto the schedule. Example: with schedule [2,4], try 1 gives 2,
     * try 2 gives 4 and try 3 also gives 4.
     */
    private Integer getWaitingInterval(final Integer tryNumber, final List<Integer> currentRetryIntervals) {
        final Integer waitingInSeconds;
        if (tryNumber > currentRetryIntervals.size()) {
            waitingInSeconds = currentRetryIntervals.getLast();
        } else {
            waitingInSeconds = currentRetryIntervals.get(tryNumber - 1);
        }
        return waitingInSeconds;
    }

    /**
     * Shows '-' when the failure carried no HTTP status code.
     */
    private String formatHttpCode(final Integer code) {
        if (code != null) {
            return code.toString();
        } else {
            return "-";
        }
    }

    /**
     * Looks up the logger from MirrorLoggerHolder on every call instead of keeping one.
     */
    private void log(final String message, final MirrorLogger.MessageType type) {
        MirrorLoggerHolder.get().log(message, type);
    }

    public void setExecutionSleeper(final ExecutionSleeper executionSleeper) {
        this.executionSleeper = executionSleeper;
    }


    /**
     * Parses a list such as "5,10,30" into the wait schedule; spaces around items or a non-numeric
     * item make Integer.valueOf throw NumberFormatException.
     */
    public void setRetryWaitingCommaSeparated(final String retryWaiting) {
        Assert.notNull(retryWaiting, "Retry waiting must not be null.");

        this.retryWaiting = new ArrayList<>();
        for (final var chunk : retryWaiting.split(",")) {
            this.retryWaiting.add(Integer.valueOf(chunk));
        }
    }

    public void setRetryWaiting(final List<Integer> retryWaiting) {
        this.retryWaiting = retryWaiting;
    }

    /**
     * Parses the empty-response schedule the same way as setRetryWaitingCommaSeparated.
     */
    public void setEmptyResponseRetryWaitingCommaSeparated(final String emptyResponseRetryWaitingCommaSeparated) {
        Assert.notNull(emptyResponseRetryWaitingCommaSeparated, "emptyResponseRetryWaitingCommaSeparated must not be null");

        final String[] chunks = emptyResponseRetryWaitingCommaSeparated.split(",");
        this.emptyResponseRetryWaiting = new ArrayList<>(chunks.length);

        for (final String chunk : chunks) {
            this.emptyResponseRetryWaiting.add(Integer.valueOf(chunk));
        }
    }

    /**
     * Compared against the 1-based try number: above it resolution gives up, equal to it triggers
     * the empty-response session reset.
     */
    public void setMaxRetryCount(final Integer maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }
}
