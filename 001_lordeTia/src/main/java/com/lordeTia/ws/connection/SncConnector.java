package com.lordeTia.ws.connection;

import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.function.Consumer;

/**
 * The overload taking a RequestContext is the one JobProblemResolver uses to resend a request with
 * updated try and auth issue counters. The returned value then becomes the result of the retry.
 */
public interface SncConnector {

    /**
     * @param request the request to send to SNC webservice endpoint
     * @param classType the expected response class type (can be any simple type or collection of such) <br>
     *                  Null means that the response was not expected.
     * @param batchClass the class representing one item of the expected response (should be <i>com.lordeTia.ws.model.Item</i> or it's subclass).
     *                   Null means that the response was not expected.
     * @param unmarshallerData data that are necessary for unmarshalling, such as column types, etc.
     * @param responseConsumer is being used for storing the intermediate responses (the responses to aggregate).<br>
     *                         For instance, it might be a modified object array list.
     *
     * @return
     * <p>Instance of classType parameter, containing root response entity unmarshalled to a java object(s).</p>
     */
    <T, U> T getResponseFor(
            AbstractRequest request,
            Class<T> classType,
            Class<U> batchClass,
            UnmarshallerData unmarshallerData,
            Consumer<U> responseConsumer
    );

    /**
     * Use this method if you want to get more control over the resolution of exception.
     *
     * @return
     * <p>Instance of classType parameter, containing root response entity unmarshalled to a java object(s).</p>
     */
    <T, U> T getResponseFor(
            AbstractRequest request,
            Class<T> classType,
            Class<U> batchClass,
            UnmarshallerData unmarshallerData,
            RequestContext requestContext,
            Consumer<U> responseConsumer
    );

    /**
     * Takes a ProblemResolver directly instead of a RequestContext, and has no batch class or
     * response consumer.
     */
    @Deprecated
    <T> T getResponseFor(AbstractRequest request, Class<T> classType, UnmarshallerData unmarshallerData, ProblemResolver problemResolver);
}
