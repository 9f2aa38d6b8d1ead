package com.lordeTia.ws.httpclient;

import com.lordeTia.ws.httpclient.cookie_store.SncSessionCookieStore;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Set;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Determines HttpContext to be used - see create(URI uri). Returned context is not used with a new session,
 * however one of the managed sessions is chosen.
 */
public class ManagedSessionsHttpContextFactory implements HttpContextFactory {

	/**
	 * The logger is per instance and named after the runtime class, so subclasses log under their
	 * own name.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * This attribute key holds the chosen session index on each created context, so close() knows
	 * which counter to decrement.
	 */
	public static final String MANAGED_SESSION_ID_KEY = ManagedSessionsHttpContextFactory.class.getSimpleName() + ".SNCUserSession";

	private final CookieStore cookieStore;
	private final List<Credentials> credentials;
	private final AuthScope authScope;
	/**
	 * Number of managed sessions, will be defined by number of credentials provided.
	 */
	private final int sessionCount;
	/**
	 * Counter of usage of each single user session.
	 * It allows to always choose the least loaded session from session pool.
	 */
	private final int[] loadFactor;
	private final UserSessionContext[] sessions;

	public ManagedSessionsHttpContextFactory(CookieStore cookieStore, Set<Credentials> credentials, AuthScope authScope) {
		Assert.notNull(cookieStore, "CookieStore must not be null.");
		// An empty set is rejected, so sessionCount is at least 1 and index 0 is always a valid
		// choice.
		Assert.notEmpty(credentials, "Credentials must not be null.");

		this.cookieStore = cookieStore;
		// The set is copied into a fixed order, so session i always uses credentials.get(i).
		this.credentials = List.copyOf(credentials);
		this.sessionCount = this.credentials.size();
		this.authScope = authScope;

		logger.info("Creating '{}' managed ServiceNow UserSessions.", sessionCount);

		this.loadFactor = new int[sessionCount];
		this.sessions = new UserSessionContext[sessionCount];
		initializeUserSessionContexts();
	}

	private void initializeUserSessionContexts() {
		for (int i = 0; i < sessionCount; i++) {
			// Each session gets its own SncSessionCookieStore, and each wraps the one shared
			// cookieStore.
			final SncSessionCookieStore sessionCookieStore = new SncSessionCookieStore(cookieStore);
			final BasicCredentialsProvider sessionCredentialsProvider = new BasicCredentialsProvider();
			sessionCredentialsProvider.setCredentials(authScope, credentials.get(i));
			sessions[i] = new UserSessionContext(sessionCookieStore, sessionCredentialsProvider, null);
		}
	}


	/**
	 * Technically creates a new HttpContext instance, however enforces the usage of one of the managed cookie stores
	 */
	@Override
	public HttpContext create(final URI uri) {

		final CloseableHttpContext context = new UserSessionReleasingCloseableHttpContext(new BasicHttpContext());
		final HttpClientContext clientContext = HttpClientContext.adapt(context);

		// choose a session
		int userSession;
		// Choosing and incrementing happen under one lock, so two concurrent callers cannot both
		// pick the same slot from stale counts.
		synchronized (loadFactor) {
			userSession = chooseUserSession();
			loadFactor[userSession]++;
		}
		clientContext.setAttribute(MANAGED_SESSION_ID_KEY, userSession);
		clientContext.setCredentialsProvider(sessions[userSession].getCredentialsProvider());
		clientContext.setCookieStore(sessions[userSession].getCookieStore());

		logger.debug("Created HttpContext for UserSession={}", userSession);
		return context;
	}

	/**
	 * chooses one of the least-loaded user session
	 * @return choosed session
	 */
	protected int chooseUserSession() {
		// Ties go to the lowest index. For example, loads [2, 1, 1] pick session 1.
		int userSessionId = 0;

		for (int i = 1; i < sessionCount; i++) {
			if (loadFactor[i] < loadFactor[userSessionId])
				userSessionId = i;
		}

		return userSessionId;
	}

	/**
	 * returns the session to session pool
	 * @param context originating context
	 * @param userSessionId user session ID
	 */
	private void releaseUserSession(final HttpContext context, final int userSessionId) {
		// An out-of-range id is only logged and changes no counter.
		if (userSessionId < 0 || userSessionId >= sessionCount) {
			logger.info("Unexpected userSessionId={}, sessionCount={}", userSessionId, sessionCount);
		} else {
			// This uses the same lock as create(), so the counts stay consistent with the choice.
			synchronized (loadFactor) {
				loadFactor[userSessionId]--;
			}
			logger.debug("Returned UserSession={}", userSessionId);
		}
	}

	/**
	 * Implements "release-on-close"
	 */
	private class UserSessionReleasingCloseableHttpContext extends BasicCloseableHttpContext {

		private final HttpContext httpContext;

		public UserSessionReleasingCloseableHttpContext(HttpContext httpContext) {
			super(httpContext);
			this.httpContext = httpContext;
		}

		@Override
		public void close() throws IOException {
			if (httpContext == null)
				return;

			// return user session to pool
			Integer userSessionId = (Integer) httpContext.getAttribute(MANAGED_SESSION_ID_KEY);
			// Contexts without the attribute were never counted, so there is nothing to release.
			if (userSessionId != null) {
				releaseUserSession(httpContext, userSessionId);
			}
		}
	}

}
