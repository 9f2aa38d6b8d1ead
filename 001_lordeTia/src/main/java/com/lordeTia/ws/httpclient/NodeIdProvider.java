package com.lordeTia.ws.httpclient;

import com.lordeTia.service.strategy.GenericStrategy;

import org.apache.http.client.CookieStore;

public interface NodeIdProvider extends GenericStrategy<NodeIdProviderType> {

	/**
	 * Tries to determine ServiceNow node ID an UserSession provided with the cookieStore belongs to.
	 * The cookieStore probably contains a cookie that could unveil the ID.
	 */
	NodeId get(CookieStore cookieStore);

	/**
	 * Returns whether this provider handles the given type.
	 */
	@Override
	boolean supports(NodeIdProviderType type);
}
