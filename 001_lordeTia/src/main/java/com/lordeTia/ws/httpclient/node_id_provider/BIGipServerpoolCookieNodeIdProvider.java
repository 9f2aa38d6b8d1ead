/*
 * Extracts a node id from the first cookie whose name begins with a fixed prefix and has a
 * non-null value, or returns the unknown id if none matches; supports() ties it to one provider
 * type.
 */
package com.lordeTia.ws.httpclient.node_id_provider;

import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.httpclient.NodeIdProvider;
import com.lordeTia.ws.httpclient.NodeIdProviderType;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.springframework.stereotype.Component;

@Component
public class BIGipServerpoolCookieNodeIdProvider implements NodeIdProvider {

	private static final String COOKIE_NAME_STARTS_WITH = "BIGipServerpool";

	@Override
	public NodeId get(CookieStore cookieStore) {
		for (Cookie cookie : cookieStore.getCookies()) {
			// A prefix match, not equality, so any cookie name that extends the prefix counts.
			if (cookie.getName() != null && cookie.getName().startsWith(COOKIE_NAME_STARTS_WITH)
					&& cookie.getValue() != null) {
				return new NodeId(cookie.getValue());
			}
		}

		return NodeId.UNKNOWN_NODE_ID;
	}

	@Override
	public boolean supports(NodeIdProviderType type) {
		return type == NodeIdProviderType.BIG_IP_SERVER_POOL_COOKIE;
	}

}
