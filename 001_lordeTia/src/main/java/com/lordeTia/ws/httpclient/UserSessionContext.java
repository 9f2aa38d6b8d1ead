/*
 * Bundles the cookie store, credentials provider and auth cache that one user session uses, fixed
 * once constructed.
 */
package com.lordeTia.ws.httpclient;

import org.apache.http.client.AuthCache;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;

/**
 * Container to keep pointer instances together.
 */
public class UserSessionContext {

	private final CookieStore cookieStore;
	private final CredentialsProvider credentialsProvider;
	private final AuthCache authCache;

	/**
	 * Package-private, so only code in this package builds sessions; no argument is checked, and
	 * ManagedSessionsHttpContextFactory passes null for the auth cache.
	 */
	UserSessionContext(CookieStore cookieStore, CredentialsProvider credentialsProvider, AuthCache authCache) {
		this.cookieStore = cookieStore;
		this.credentialsProvider = credentialsProvider;
		this.authCache = authCache;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public CredentialsProvider getCredentialsProvider() {
		return credentialsProvider;
	}

	public AuthCache getAuthCache() {
		return authCache;
	}

}
