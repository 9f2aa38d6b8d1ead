/*
 * Holds the state of one attempt at a web service call: the connector and resolver to use, the
 * 1-based try number and the number of auth issues so far. The fields are final, so a retry
 * creates a new instance.
 */
package com.lordeTia.ws.connection;

/**
 * Identifies the SNC WS request state.
 */
public class RequestContext {

    private final SncConnector sncConnector;
    private final ProblemResolver problemResolver;
    private final Integer tryNumber;
    /**
     * On a retry, filled from the auth issue handler's result.
     */
    private final int authIssueNumber;

    public RequestContext(
            final SncConnector sncConnector,
            final ProblemResolver problemResolver,
            final Integer tryNumber,
            final int authIssueNumber
    ) {
        this.sncConnector = sncConnector;
        this.problemResolver = problemResolver;
        this.tryNumber = tryNumber;
        this.authIssueNumber = authIssueNumber;
    }

    public SncConnector getSncConnector() {
        return sncConnector;
    }

    public ProblemResolver getProblemResolver() {
        return problemResolver;
    }

    public Integer getTryNumber() {
        return tryNumber;
    }

    public int getAuthIssueNumber() {
        return authIssueNumber;
    }
}
