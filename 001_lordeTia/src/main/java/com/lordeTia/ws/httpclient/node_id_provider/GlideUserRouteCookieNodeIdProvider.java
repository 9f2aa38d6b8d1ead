/*
 * Extracts a node id from the value of the cookie with one exact name, or returns the unknown id
 * if it is absent, and declares itself for one provider type so a strategy lookup can select it.
 */
package com.lordeTia.ws.httpclient.node_id_provider;

import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.httpclient.NodeIdProvider;
import com.lordeTia.ws.httpclient.NodeIdProviderType;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.springframework.stereotype.Component;

@Component
public class GlideUserRouteCookieNodeIdProvider implements NodeIdProvider {

	private static final String COOKIE_NAME = "glide_user_route";

	@Override
	public NodeId get(CookieStore cookieStore) {
		for (Cookie cookie : cookieStore.getCookies()) {
			// Calling equals on the constant tolerates cookies with a null name.
			if (COOKIE_NAME.equals(cookie.getName()) && cookie.getValue() != null) {
				return new NodeId(cookie.getValue());
			}
		}

		return NodeId.UNKNOWN_NODE_ID;
	}

	@Override
	public boolean supports(NodeIdProviderType type) {
		return type == NodeIdProviderType.GLIDE_USER_ROUTE_COOKIE;
	}

}
