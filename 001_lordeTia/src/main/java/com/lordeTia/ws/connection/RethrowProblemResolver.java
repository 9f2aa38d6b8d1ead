package com.lordeTia.ws.connection;

import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Ensures the exception will be rethrown as a localized exception without executing any additional actions.
 */
@Component("rethrowProblemResolver")
public class RethrowProblemResolver implements ProblemResolver {

    @Autowired
    private LocalizedConnectionExceptionRethrower localizedConnectionExceptionRethrower;

    /**
     * Ensures the exception will be rethrown as a localized exception without executing any additional actions.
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
        // The rethrower always throws, so the next line only exists to satisfy the return type.
        localizedConnectionExceptionRethrower.rethrowException(e);
        // Reached only if rethrowException returned normally.
        throw new IllegalStateException("Reached unreachable code. Exception rethrower should have thrown new exception.");
    }
}
