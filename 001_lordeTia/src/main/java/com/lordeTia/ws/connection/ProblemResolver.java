package com.lordeTia.ws.connection;

import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.function.Consumer;

/**
 * Ensures that the incoming problem is resolved before the original request was repeated. <br>
 * Before the re-try, it might be necessary to clear user sessions, etc. <br>
 * <p>
 * See also subclasses.
 */
public interface ProblemResolver {

    /**
     * Ensures that the incoming problem is resolved before the original request was repeated. <br>
     * Before the re-try, it might be necessary to clear user sessions, etc. <br>
     *
     * @param e                  the exception that holds information about the problem
     * @param request            original request
     * @param classType          the expected response class type (can be any simple type or collection of such) <br>
     *                           Null means that the response was not expected.
     * @param batchClass         the class representing one item of the expected response (should be <i>com.lordeTia.ws.model.Item</i> or it's subclass).
     *                           Null means that the response was not expected.
     * @param requestContext     contains request state information like number of tries etc. <br>
     *                           Do not pass <i>null</i> here, it shall be used for information aggregation.
     */
    <T, U> T resolve(
            WebServiceConnectionException e,
            AbstractRequest request,
            Class<T> classType,
            Class<U> batchClass,
            UnmarshallerData unmarshallerData,
            RequestContext requestContext,
            Consumer<U> responseConsumer
    );
}
