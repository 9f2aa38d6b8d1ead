/*
 * Lists the ways a node ID can be determined and parses a configured name into one of them.
 */
package com.lordeTia.ws.httpclient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum NodeIdProviderType {
	BIG_IP_SERVER_POOL_COOKIE,
	GLIDE_USER_ROUTE_COOKIE,
	SMART;

	private static final Logger logger = LoggerFactory.getLogger(NodeIdProviderType.class);

	private static final NodeIdProviderType DEFAULT_NODE_ID_PROVIDER = GLIDE_USER_ROUTE_COOKIE;

	/**
	 * Matching is exact and case-sensitive: "SMART" gives SMART, but "smart", an empty string or
	 * null (its NullPointerException is also caught) logs a warning and yields
	 * GLIDE_USER_ROUTE_COOKIE.
	 */
	public static NodeIdProviderType valueOfOrDefault(String name) {
		NodeIdProviderType nodeIdProviderEnum;
		try {
			nodeIdProviderEnum = valueOf(name);
		} catch (Exception e) {
			logger.warn("Cannot parse '{}' to '{}' instance. Using a default one '{}'", name, NodeIdProviderType.class.getSimpleName(), DEFAULT_NODE_ID_PROVIDER);
			nodeIdProviderEnum = GLIDE_USER_ROUTE_COOKIE;
		}

		return nodeIdProviderEnum;
	}
}
