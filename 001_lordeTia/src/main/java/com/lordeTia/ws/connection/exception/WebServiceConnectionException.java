/*
 * The base exception for failed ServiceNow web service calls; it holds the request, HTTP status,
 * node IDs and duration alongside the error code. Every public constructor leads into one private
 * constructor, which appends the cause's message to the given message. AdditionalInfo bundles the
 * context so callers can pass it as one value. Any context field may be null, and the
 * three-argument constructor leaves all of them null.
 */
package com.lordeTia.ws.connection.exception;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.requests.AbstractRequest;

public class WebServiceConnectionException extends LordeTiaException {
    private final Long durationInMilliseconds;
    private final AbstractRequest request;
    private final Integer httpResponseStatusCode;
    private final NodeId requestNodeId;
    private final NodeId responseNodeId;

    public WebServiceConnectionException(ErrorCode errorCode, String message, Throwable cause, AdditionalInfo additionalInfo) {
        // This reads fields of additionalInfo, so this constructor and the one without a cause
        // both need a non-null AdditionalInfo.
        this(errorCode, message, cause, additionalInfo.request, additionalInfo.httpResponseStatusCode, additionalInfo.requestNodeId, additionalInfo.responseNodeId, additionalInfo.durationInMilliseconds);

    }

    private WebServiceConnectionException(ErrorCode errorCode, String message, Throwable cause, AbstractRequest request, Integer httpResponseStatusCode, NodeId requestNodeId, NodeId responseNodeId, Long durationInMilliseconds) {
        // With a cause whose message is "Connection refused", the result is "Web service
        // communication error occurred.; nested exception is Connection refused". Without a cause,
        // the message text is kept alone.
        super(errorCode, message + getOriginalMessagesString(cause), cause);
        this.request = request;
        this.requestNodeId = requestNodeId;
        this.responseNodeId = responseNodeId;
        this.durationInMilliseconds = durationInMilliseconds;
        this.httpResponseStatusCode = httpResponseStatusCode;
    }

    public WebServiceConnectionException(ErrorCode errorCode, String message, AdditionalInfo additionalInfo) {
        this(errorCode, message, null, additionalInfo);
    }

    public WebServiceConnectionException(ErrorCode errorCode, String message, Throwable cause) {
        this(errorCode, message, cause, null, null, null, null, null);
    }

    public Long getDurationInMilliseconds() {
        return durationInMilliseconds;
    }

    public AbstractRequest getRequest() {
        return request;
    }

    /**
     * A cause with a null message still gets the suffix, which then ends in "null".
     */
    private static String getOriginalMessagesString(Throwable cause) {
        if (cause == null) {
            return "";
        } else {
            return "; nested exception is " + cause.getMessage();
        }
    }

    public Integer getHttpResponseStatusCode() {
        return httpResponseStatusCode;
    }

    public NodeId getRequestNodeId() {
        return requestNodeId;
    }

    public NodeId getResponseNodeId() {
        return responseNodeId;
    }

    /**
     * An immutable holder that the outer class's constructor reads through its private fields; it
     * has no getters of its own.
     */
    public static final class AdditionalInfo {
        private final AbstractRequest request;
        private final Integer httpResponseStatusCode;
        private final NodeId requestNodeId;
        private final NodeId responseNodeId;
        private final Long durationInMilliseconds;

        public AdditionalInfo(AbstractRequest request, Integer httpResponseStatusCode, NodeId requestNodeId, NodeId responseNodeId, Long durationInMilliseconds) {
            this.request = request;
            this.httpResponseStatusCode = httpResponseStatusCode;
            this.requestNodeId = requestNodeId;
            this.responseNodeId = responseNodeId;
            this.durationInMilliseconds = durationInMilliseconds;
        }
    }
}
