/*
 * Every lookup misses: get returns null for any host, and put, remove and clear ignore their
 * input, so no authentication scheme is reused.
 */
package com.lordeTia.ws.httpclient;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScheme;
import org.apache.http.client.AuthCache;

/**
 * AuthCache that intentionally stores nothing.
 */
public class PermanentAuthCache implements AuthCache {

	@Override
	public void put(HttpHost host, AuthScheme authScheme) {
	}

	public AuthScheme get(HttpHost host) {
		return null;
	}

	public void remove(HttpHost host) {

	}

	public void clear() {

	}

}
