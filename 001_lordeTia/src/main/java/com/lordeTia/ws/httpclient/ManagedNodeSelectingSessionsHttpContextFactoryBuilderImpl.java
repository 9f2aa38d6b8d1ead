/*
 * Spring component that assembles a ManagedNodeSelectingSessionsHttpContextFactory. build layers a
 * node-id capturing selector over a round-robin selector drawn from the given pools and node-id
 * provider, and passes the OAuth2 token URL on when OAuth2 is configured. The last built selector
 * is kept in a field so getCurrentState can describe it; before any build it reports three dashes.
 */
package com.lordeTia.ws.httpclient;

import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.ServiceNowOAuth2Config;
import com.lordeTia.ws.captures.Capture;
import com.lordeTia.ws.httpclient.cookie_store.CookieLogger;
import com.lordeTia.ws.httpclient.impl.NodeIdCapturingUserSessionSelector;
import com.lordeTia.ws.httpclient.impl.RoundRobinUserSessionSelector;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("embeddedHttpContextFactoryBuilder")
public class ManagedNodeSelectingSessionsHttpContextFactoryBuilderImpl implements ManagedNodeSelectingSessionsHttpContextFactoryBuilder {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    @Qualifier("requestNodeIdCapture")
    private Capture<NodeId> requestNodeIdCapture;

    @Autowired
    @Qualifier("embeddedResponseNodeIdCapture")
    private Capture<NodeId> responseNodeIdCapture;


    @Value("${serviceNow.httpMessageSender.maxNodeCount}")
    private int maxNodeCount;

    @Value("${serviceNow.httpMessageSender.maxSessionsPerNode}")
    private int maxSessionsPerNode;

    /**
     * Set by build and replaced on each call; getCurrentState reads it.
     */
    private UserSessionSelector userSessionSelector;

    @Autowired
    private CookieLogger cookieLogger;

    @Autowired
    private ServiceNowOAuth2Config serviceNowOAuth2Config;

    @Autowired
    private ServiceNowConfig serviceNowConfig;

    @Override
    public ManagedNodeSelectingSessionsHttpContextFactory build(UserSessionPools userSessionPools, NodeIdProvider nodeIdProvider) {
        logger.info("Using '{}' implementation of HttpContextFactory because maxNodeCount is greater than 1.", ManagedNodeSelectingSessionsHttpContextFactory.class.getSimpleName());
        logger.info("Using '{}' implementation of {}", RoundRobinUserSessionSelector.class.getSimpleName(), UserSessionSelector.class.getSimpleName());
        logger.info("Max. number of nodes to utilize: {}.",  maxNodeCount);
        logger.info("Max. number of sessions per a single node: {}.",  maxSessionsPerNode);

        UserSessionSelector roundRobinSelector = new RoundRobinUserSessionSelector(nodeIdProvider, userSessionPools);
        // The capturing selector wraps the round-robin one and is wired to the request and
        // response node-id captures.
        UserSessionSelector nodeIdCapturingSelector = new NodeIdCapturingUserSessionSelector(roundRobinSelector, requestNodeIdCapture, responseNodeIdCapture);

        userSessionSelector = nodeIdCapturingSelector;

        // For any auth type other than OAUTH2 the Optional is empty, so no URI gets a fresh cookie
        // store; an OAUTH2 config whose token URL is null also yields empty.
        final Optional<String> oAuthTokenUrl = Optional.ofNullable(serviceNowConfig.getAuthType() == AuthType.OAUTH2 ? serviceNowOAuth2Config.getAccessTokenUrl() : null);

        return new ManagedNodeSelectingSessionsHttpContextFactory(userSessionSelector, cookieLogger, oAuthTokenUrl);
    }

    @Override
    public String getCurrentState() {
        // Returns the selector's toString, or "---" while build has not yet run.
        if(userSessionSelector != null)
            return userSessionSelector.toString();
        else
            return "---";
    }
}
