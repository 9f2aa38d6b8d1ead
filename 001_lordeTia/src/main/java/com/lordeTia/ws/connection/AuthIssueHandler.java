/*
 * Decides whether a failed ServiceNow request is an authentication issue and, if so, how to react
 * based on how many such issues the request has already had. handle classifies the exception and
 * returns Result.NO_ISSUE for anything else; handleInternal reads the count from RequestContext
 * and either allows another attempt (a new OAuth token, or cleared user sessions) or passes the
 * exception to the rethrow resolver. The returned Result holds the incremented count; the handler
 * only reads the count from the context and never writes it back.
 */
package com.lordeTia.ws.connection;

import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerHolder;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.connection.exception.ExceptionWrapper;
import com.lordeTia.ws.connection.exception.NotFoundException;
import com.lordeTia.ws.connection.exception.UnauthorizedException;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.httpclient.UserSessionCleaner;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.Objects;
import java.util.function.Consumer;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;

/**
 * Handles authentication issues of ServiceNow requests.
 */
@Component
public class AuthIssueHandler
{
	private final ServiceNowConfig serviceNowConfig;
	private final RethrowProblemResolver rethrowProblemResolver;
	private final UserSessionCleaner userSessionCleaner;
	private final JobProblemConfig jobProblemConfig;

	@SuppressWarnings( "SpringJavaAutowiringInspection" )
	public AuthIssueHandler( ServiceNowConfig serviceNowConfig, RethrowProblemResolver rethrowProblemResolver, UserSessionCleaner userSessionCleaner, JobProblemConfig jobProblemConfig )
	{
		this.serviceNowConfig = serviceNowConfig;
		this.rethrowProblemResolver = rethrowProblemResolver;
		this.userSessionCleaner = userSessionCleaner;
		this.jobProblemConfig = jobProblemConfig;
	}

	public <T, U> Result handle( final WebServiceConnectionException e, final AbstractRequest request, final Class<T> responseType, final Class<U> responseListType, final
	UnmarshallerData unmarshaller, final RequestContext requestContext, final Consumer<U> finalConsumer )
	{
		final ExceptionWrapper eWrapper = new ExceptionWrapper( e );
		// Null-safe: a missing status code does not count as 407.
		final boolean proxyAuthRequired = e.getHttpResponseStatusCode() != null && e.getHttpResponseStatusCode().equals( HttpStatus.PROXY_AUTHENTICATION_REQUIRED.value() );

		// Auth issues are unauthorized or not-found exceptions, forbidden access, a missing web
		// service, 407, 401, or a root cause that is a JacksonException or one of its
		// subclasses.
		if ( e instanceof UnauthorizedException || e instanceof NotFoundException || eWrapper.isAccessForbidden() || eWrapper.isWebServiceNotFound() || proxyAuthRequired
				|| ExceptionUtils.getRootCause( e ) instanceof JacksonException || Objects.equals( e.getHttpResponseStatusCode(), HttpStatus.UNAUTHORIZED.value() ) )
			return handleInternal( e, request, responseType, responseListType, unmarshaller, requestContext, finalConsumer );

		return Result.NO_ISSUE;
	}

	private <T, U> Result handleInternal( final WebServiceConnectionException e, final AbstractRequest request, final Class<T> responseType, final Class<U> responseListType, final
	UnmarshallerData unmarshaller, final RequestContext requestContext, final Consumer<U> finalConsumer )
	{
		int authIssueNumber = requestContext.getAuthIssueNumber();
		boolean isOAuthTokenIssue = false;

		if ( serviceNowConfig.getAuthType() == AuthType.OAUTH2 )
		{
			// With OAuth2, counts 0 to 4 ask for a new token; from 5 on, the exception goes to the
			// rethrow resolver. Example: count 4 gives isOAuthTokenIssue true and Result(5, true).
			isOAuthTokenIssue = authIssueNumber < 5;
			if ( isOAuthTokenIssue )
				log( "Requesting a new OAuth token.", MirrorLogger.MessageType.NORMAL );
			else
				rethrowProblemResolver.resolve( e, request, responseType, responseListType, unmarshaller, requestContext, finalConsumer );
		}
		else
		{
			// Other auth types allow counts 0 and 1, which clear either all user sessions or only
			// those of the request and response nodes, as configured; from 2 on, the rethrow
			// resolver is called.
			if ( authIssueNumber <= 1 )
			{
				if ( jobProblemConfig.cleanAllSessionsOnAuthIssue() )
					userSessionCleaner.clearUserSessions();
				else
					userSessionCleaner.clearUserSessionsByNodeId( e.getRequestNodeId(), e.getResponseNodeId() );
			}
			else
				rethrowProblemResolver.resolve( e, request, responseType, responseListType, unmarshaller, requestContext, finalConsumer );
		}

		// Also incremented after rethrowProblemResolver.resolve if that call returns; for example,
		// count 1 with a non-OAuth type gives Result(2, false).
		authIssueNumber++;

		return new Result( authIssueNumber, isOAuthTokenIssue );
	}

	@SuppressWarnings( "SameParameterValue" )
	private void log( final String message, MirrorLogger.MessageType type )
	{
		MirrorLoggerHolder.get().log( message, type );
	}

	/**
	 * authIssueNumber is the count after this issue; oAuthTokenIssue is true only when a new OAuth
	 * token was requested. NO_ISSUE uses 0 and false.
	 */
	public record Result( int authIssueNumber, boolean oAuthTokenIssue )
	{
		public static final Result NO_ISSUE = new Result( 0, false );
	}
}
