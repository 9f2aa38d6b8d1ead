/*
 * Picks a node id by combining two cookie-based providers. An empty cookie store gives the unknown
 * id at once; otherwise both cookies are read, and the first provider's value is preferred unless
 * it is unknown or in the form that doesn't name a specific node. In that case the route cookie's
 * value is returned, even if it is also unknown.
 */
package com.lordeTia.ws.httpclient.node_id_provider;

import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.httpclient.NodeIdProvider;
import com.lordeTia.ws.httpclient.NodeIdProviderType;

import org.apache.http.client.CookieStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SmartNodeIdProvider implements NodeIdProvider {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	@Qualifier("BIGipServerpoolCookieNodeIdProvider")
	private NodeIdProvider bigipServerpoolCookieNodeIdProvider;

	@Autowired
	@Qualifier("glideUserRouteCookieNodeIdProvider")
	private NodeIdProvider glideUserRouteCookieNodeIdProvider;

	@Override
	public NodeId get(final CookieStore cookieStore) {
		if (cookieStore.getCookies().isEmpty()) {
			logger.debug("Cookie store is empty => nodeId is unknown.");
			return NodeId.UNKNOWN_NODE_ID;
		}

		final NodeId bigIpNodeId = bigipServerpoolCookieNodeIdProvider.get(cookieStore);
		final NodeId glideRouteNodeId = glideUserRouteCookieNodeIdProvider.get(cookieStore);

		// Example: a prefix-cookie value with no dot that doesn't start with "rd" counts as not
		// node-specific, so the route cookie value is used instead.
		if (bigIpNodeId.isUnknown() || BigipServerpoolValue.isEncryptedBigIp(bigIpNodeId)) {
			logger.debug("Got nodeId using {}.", GlideUserRouteCookieNodeIdProvider.class.getSimpleName());
			return glideRouteNodeId;
		}

		logger.debug("Got nodeId using {}.", BIGipServerpoolCookieNodeIdProvider.class.getSimpleName());
		return bigIpNodeId;
	}

	@Override
	public boolean supports(NodeIdProviderType type) {
		return type == NodeIdProviderType.SMART;
	}

}
