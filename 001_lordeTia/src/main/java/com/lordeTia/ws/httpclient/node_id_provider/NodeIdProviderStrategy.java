/*
 * Resolves the node id provider chosen by configuration: the setter maps the configured name to a
 * provider type during property injection, and each getNodeIdProvider call asks the shared
 * strategy for the NodeIdProvider matching that type.
 */
package com.lordeTia.ws.httpclient.node_id_provider;

import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.ws.httpclient.NodeIdProvider;
import com.lordeTia.ws.httpclient.NodeIdProviderType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("embeddedNodeIdProviderStrategy")
public class NodeIdProviderStrategy {

	@Autowired
	@Qualifier("embeddedStrategy")
	private Strategy strategy;

	private NodeIdProviderType nodeIdProviderType;

	public NodeIdProvider getNodeIdProvider() {
		// The lookup runs on every call and relies on the type the setter stored.
		return strategy.find(nodeIdProviderType, NodeIdProvider.class);
	}

	@Value("${serviceNow.httpMessageSender.nodeIdProviderName}")
	public void setNodeIdProviderName(String nodeIdProviderName) {
		this.nodeIdProviderType = NodeIdProviderType.valueOfOrDefault(nodeIdProviderName);
	}
}
