/*
 * Builds the session pools for all nodes: build creates nodeCount pools of maxSessionsPerNode
 * session contexts each and hands them to UserSessionPools together with the semaphore callback.
 * Each session gets its own cookie-store chain, while every session shares the single credentials
 * provider and auth cache given to the constructor.
 */
package com.lordeTia.ws.httpclient;

import com.lordeTia.ws.httpclient.cookie_store.CookieStoreSemaphoreCallback;
import com.lordeTia.ws.httpclient.cookie_store.CookieStoresSynchronizingCookieStore;
import com.lordeTia.ws.httpclient.cookie_store.CreatedDateTrackingCookieStore;
import com.lordeTia.ws.httpclient.cookie_store.LoggingCookieStore;
import com.lordeTia.ws.httpclient.cookie_store.LordeTiaCookieStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;

public class UserSessionPoolFactory {

	private final CredentialsProvider credentialsProvider;
	private final AuthCache authCache;
	private final int nodeCount;
	private final int maxSessionsPerNode;
	private final boolean logAllCookiesAfterAnyCookieStoreOperation;
	private final CookieStoreSemaphoreCallback cookieStoreSemaphoreCallback;

	public UserSessionPoolFactory(
			CredentialsProvider credentialsProvider,
			AuthCache authCache,
			int nodeCount,
			int maxSessionsPerNode,
			boolean logAllCookiesAfterAnyCookieStoreOperation,
			CookieStoreSemaphoreCallback cookieStoreSemaphoreCallback
	) {
		this.credentialsProvider = credentialsProvider;
		this.authCache = authCache;
		this.nodeCount = nodeCount;
		this.maxSessionsPerNode = maxSessionsPerNode;
		this.logAllCookiesAfterAnyCookieStoreOperation = logAllCookiesAfterAnyCookieStoreOperation;
		this.cookieStoreSemaphoreCallback = cookieStoreSemaphoreCallback;
	}

	/**
	 * Each call builds fresh cookie stores; with nodeCount 3 and maxSessionsPerNode 4 it makes 3
	 * pools and 12 contexts. A nodeCount of 0 gives no pools, and a negative one makes the
	 * ArrayList constructor throw IllegalArgumentException.
	 */
	public UserSessionPools build() {
		final List<UserSessionPool> userSessionPools = new ArrayList<>(nodeCount);

		for (int i = 0; i < nodeCount; i++) {
			userSessionPools.add(new UserSessionPool(
					initializeUserSessionContexts(maxSessionsPerNode)));
		}

		return new UserSessionPools(userSessionPools, cookieStoreSemaphoreCallback);
	}

	private UserSessionContext[] initializeUserSessionContexts(int maxSessionsPerNode) {
		// A maxSessionsPerNode of 0 gives an empty pool, and a negative value throws
		// NegativeArraySizeException here.
		final UserSessionContext[] sessions = new UserSessionContext[maxSessionsPerNode];

		for (int i = 0; i < maxSessionsPerNode; i++) {
			// Layers stack inside out: the date-tracking store holds the cookies, the optional
			// logging layer wraps it, and the synchronizing store is always outermost, so it is
			// the store the session context exposes.
			LordeTiaCookieStore rootCookieStore = new CreatedDateTrackingCookieStore();
			if (logAllCookiesAfterAnyCookieStoreOperation)
				rootCookieStore = new LoggingCookieStore(rootCookieStore);
			CookieStoresSynchronizingCookieStore synchronizingCookieStore = new CookieStoresSynchronizingCookieStore(rootCookieStore, cookieStoreSemaphoreCallback);

			sessions[i] = new UserSessionContext(synchronizingCookieStore, credentialsProvider, authCache);
		}

		return sessions;
	}
}
