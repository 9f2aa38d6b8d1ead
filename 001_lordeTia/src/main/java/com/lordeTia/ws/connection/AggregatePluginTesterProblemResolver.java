/*
 * Handles a failed connection during the aggregate plugin check by logging a warning and returning
 * null instead of rethrowing, using none of its arguments.
 */
package com.lordeTia.ws.connection;

import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("aggregatePluginTesterProblemResolver")
public class AggregatePluginTesterProblemResolver implements ProblemResolver
{
	private static final Logger logger = LoggerFactory.getLogger( AggregatePluginTesterProblemResolver.class );

	@Override
	public <T, U> T resolve( WebServiceConnectionException e, AbstractRequest request, Class<T> responseType, Class<U> responseListType, UnmarshallerData unmarshaller, RequestContext requestContext, Consumer<U> finalConsumer )
	{
		// Only this fixed message is logged, since the exception is not passed to the logger; the
		// null result stands for "plugin not installed".
		logger.warn( "Could not connect to ServiceNow to get information whether Aggregate Web Service plugin is installed or not." );
		// if plugin testing ends with an exception, then consider it as Aggregate plugin is not installed
		return null;
	}
}
