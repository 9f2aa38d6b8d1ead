/*
 * Builds the HttpContextFactory used to create request contexts and clears the cookie stores of
 * the session pools it creates. getInstance takes one of two paths. If the extra credentials
 * together with the main credentials yield more than one distinct entry, it returns a
 * ManagedSessionsHttpContextFactory over a single cookie store. Otherwise it builds user session
 * pools, adding a preemptive Basic auth cache for an HTTPS host when configured, and returns a
 * node-selecting factory over them. The pools from the latest such call are kept in a field. The
 * two UserSessionCleaner methods clear their cookie stores through the pools' semaphore callback,
 * and they only log and return while no pools exist.
 */
package com.lordeTia.ws.httpclient.init;

import com.google.common.collect.Sets;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.httpclient.HttpContextFactory;
import com.lordeTia.ws.httpclient.ManagedNodeSelectingSessionsHttpContextFactoryBuilder;
import com.lordeTia.ws.httpclient.ManagedSessionsHttpContextFactory;
import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.httpclient.NodeIdProvider;
import com.lordeTia.ws.httpclient.UserSessionCleaner;
import com.lordeTia.ws.httpclient.UserSessionPool;
import com.lordeTia.ws.httpclient.UserSessionPoolFactory;
import com.lordeTia.ws.httpclient.UserSessionPools;
import com.lordeTia.ws.httpclient.cookie_store.CookieStoreSemaphoreCallback;
import com.lordeTia.ws.httpclient.node_id_provider.NodeIdProviderStrategy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * manages userSessionsPools.
 */
@Component
public class HttpContextFactoryProviderImpl implements HttpContextFactoryProvider, UserSessionCleaner {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These defaults are replaced whenever Spring injects the corresponding properties, whose
     * placeholders have no fallback.
     */
    private static final int DEFAULT_MAX_NODE_COUNT = 1;
    private static final int DEFAULT_MAX_SESSIONS_PER_NODE = 1;

    /**
     * Used only by the ManagedSessionsHttpContextFactory branch; the pooled branch relies on the
     * pools' own cookie stores.
     */
    private final CookieStore cookieStore = new BasicCookieStore();
    /**
     * Replaced on each getInstance call that reaches the pooled branch, so the clear methods act
     * only on the most recently built pools.
     */
    private UserSessionPools userSessionPools;
    private Credentials credentials = null;
    private final AuthScope authScope = AuthScope.ANY;

    @Value("${serviceNow.httpMessageSender.maxNodeCount}")
    private int maxNodeCount = DEFAULT_MAX_NODE_COUNT;

    @Value("${serviceNow.httpMessageSender.maxSessionsPerNode}")
    private int maxSessionsPerNode = DEFAULT_MAX_SESSIONS_PER_NODE;

    /**
     * Whitespace-separated username::password pairs, parsed by parseExtraCredentials.
     */
    @Value("${serviceNow.credentials.extra:}")
    private String extraCredentials;

    @Value("${serviceNow.protocol:}")
    private String serviceNowProtocol;

    /**
     * May be null when the property is empty; the preemptive-auth branch then uses port 443.
     */
    @Value("${serviceNow.port:}")
    private Integer serviceNowPort;

    @Value("${serviceNow.host:}")
    private String serviceNowHost;

    @Value("${serviceNow.httpMessageSender.preemptiveAuth}")
    private Boolean preemptiveAuth;

    @Autowired
    @Qualifier("embeddedHttpContextFactoryBuilder")
    private ManagedNodeSelectingSessionsHttpContextFactoryBuilder managedNodeSelectingSessionsHttpContextFactoryBuilder;

    @Autowired
    private NodeIdProviderStrategy nodeIdProviderStrategy;

    @Value("${serviceNow.httpMessageSender.logAllCookiesAfterAnyCookieStoreOperation:false}")
    private Boolean logAllCookiesAfterAnyCookieStoreOperation;

    @Value("${serviceNow.httpMessageSender.preemptiveAuth.impl:}")
    private String authCacheImpl;

    @Autowired
    private Environment env;

    @Override
    public HttpContextFactory getInstance(CredentialsProvider credentialsProvider) {
        if (StringUtilsExtension.hasText(extraCredentials)) {
            Set<Credentials> credentialsSet = parseExtraCredentials();
            // Set semantics drop duplicates, so extras that only repeat the main credentials leave
            // size 1 and fall through to the pooled path.
            credentialsSet.add(credentials);

            logger.info("Found {} credentials: {}", credentialsSet.size(), Arrays.toString(credentialsSet.toArray(new Credentials[0])));
            if (credentialsSet.size() > 1) {
                logger.info("Creating {}", ManagedSessionsHttpContextFactory.class.getSimpleName());
                return new ManagedSessionsHttpContextFactory(cookieStore, credentialsSet, authScope);
            }
        }

        AuthCache authCache = null;
        if (preemptiveAuth) {
            // Preemptive auth is applied only for https, compared case-insensitively; http or an
            // empty protocol just logs a warning and leaves authCache null.
            if (serviceNowProtocol != null && serviceNowProtocol.equalsIgnoreCase("https")) {
                final HttpHost httpHost = new HttpHost(serviceNowHost, Objects.requireNonNullElse(serviceNowPort, 443), serviceNowProtocol);
                final AuthCache basicAuthCache = new AuthCacheFactory(authCacheImpl).create();
                // Caching a BasicScheme for the host lets the client send Basic authorization on
                // the first request to it without waiting for a 401 challenge.
                basicAuthCache.put(httpHost, new BasicScheme());
                authCache = basicAuthCache;
            } else {
                logger.warn("Cannot use preemptive authentication because the protocol is not HTTPS. " +
                        "Current protocol: {}", serviceNowProtocol);
            }
        }

        // The semaphore is sized to the total number of sessions across nodes, e.g. 2 nodes × 3
        // sessions per node gives 6 permits.
        final CookieStoreSemaphoreCallback cookieStoreSemaphoreCallback = new CookieStoreSemaphoreCallback(maxNodeCount * maxSessionsPerNode);

        // authCache stays null here when preemptive auth is off or the protocol is not https.
        userSessionPools = new UserSessionPoolFactory(credentialsProvider, authCache, maxNodeCount,
                maxSessionsPerNode, logAllCookiesAfterAnyCookieStoreOperation, cookieStoreSemaphoreCallback).build();

        final NodeIdProvider nodeIdProvider = nodeIdProviderStrategy.getNodeIdProvider();
        return managedNodeSelectingSessionsHttpContextFactoryBuilder.build
                (userSessionPools, nodeIdProvider);
    }

    /**
     * Returns a mutable set; e.g. "alice::pw1  bob::pw2" gives two credentials, "dave::" gives
     * dave with an empty password, while "carol", "::pw" and "a::b::c" are skipped with a warning.
     */
    protected Set<Credentials> parseExtraCredentials() {
        if (extraCredentials == null) {
            // An empty mutable set is returned rather than null, because the caller adds the main
            // credentials to it.
            return Sets.newHashSetWithExpectedSize(0);
        }

        // Splits on whitespace with runs of whitespace treated as one separator, so extra spaces
        // produce no empty pairs.
        String[] credentialsPairs = StringUtils.split(extraCredentials.trim());
        final Set<Credentials> credentials;
        if (credentialsPairs != null) {
            credentials = Sets.newHashSetWithExpectedSize(credentialsPairs.length);
            for (String usernamePasswordPair : credentialsPairs) {
                // Preserving all tokens makes "dave::" split into two tokens, the second empty, so
                // a missing password still passes the length check while a missing username is
                // rejected.
                String[] split = StringUtils.splitByWholeSeparatorPreserveAllTokens(usernamePasswordPair, "::");
                if (split == null || split.length != 2 || split[0].isEmpty()) {
                    logger.warn("Unexpected extra credentials item pair, the pair will be ignored. " +
                            "Pairs are separated by space and username from password by '::', " +
                            "example: {username::password}");
                } else {
                    credentials.add(new UsernamePasswordCredentials(split[0], split[1]));
                }
            }
        } else {
            credentials = new HashSet<>(0);
        }
        return credentials;
    }

    @Autowired
    public void setCredentials(@Value("${serviceNow.username:}") String username) {
        // Same credential construction as HttpClientProviderImpl.setCredentials, reading the
        // password from env.
        this.credentials = new UsernamePasswordCredentials(username, env.getProperty("serviceNow.password", ""));
    }

    /**
     * Takes effect on the next getInstance call, since parsing happens there.
     */
    public void setExtraCredentials(String extraCredentials) {
        this.extraCredentials = extraCredentials;
    }

    @Override
    public void clearUserSessionsByNodeId(NodeId... nodeIdsToClear) {
        // empty array is valid and does nothing, however null likely means bad configuration
        // sessions are cleared in all UserSessionPools

        if (userSessionPools == null) {
            logger.debug("Not clearing a cookie store because no userSessionPool is defined.");
            return;
        }

        userSessionPools.getCookieStoreSemaphoreCallback().acquireAllAndExecute(() -> {
            // The null check sits inside the callback, so a null argument still goes through the
            // semaphore acquisition before returning.
            if (nodeIdsToClear == null) {
                logger.info("Not clearing a cookie store because nodeId is not defined.");
                return;
            }

            // Collecting into a set drops duplicate node ids, so each id is compared against each
            // cookie store only once.
            final Set<NodeId> nodeIdsToClearSet = Arrays.stream(nodeIdsToClear).collect(Collectors.toSet());

            for (UserSessionPool userSessionPool : userSessionPools) {
                final NodeIdProvider nodeIdProvider = nodeIdProviderStrategy.getNodeIdProvider();
                final List<CookieStore> allCookieStores = userSessionPool.getAllCookieStores();
                for (CookieStore cookieStore : allCookieStores) {
                    for (NodeId nodeIdToClear : nodeIdsToClearSet) {
                        // The null guard skips null elements; calling equals on the requested id
                        // also tolerates a null result from nodeIdProvider.get.
                        if (nodeIdToClear != null && nodeIdToClear.equals(nodeIdProvider.get(cookieStore))) {
                            logger.debug("Clearing a cookie store for nodeId '{}'", nodeIdToClear);
                            cookieStore.clear();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void clearUserSessions() {
        if (userSessionPools == null) {
            logger.debug("Not clearing a cookie store because no userSessionPool is defined.");
            return;
        }

        userSessionPools.getCookieStoreSemaphoreCallback().acquireAllAndExecute(() -> {
            logger.debug("Clearing all cookie stores.");
            // Counts cleared stores for the log, e.g. 2 pools with 3 cookie stores each gives 6.
            int clearedCount = 0;

            for (UserSessionPool userSessionPool : userSessionPools) {
                final List<CookieStore> allCookieStores = userSessionPool.getAllCookieStores();
                for (CookieStore cookieStore : allCookieStores) {
                    cookieStore.clear();
                    clearedCount++;
                }
            }

            logger.debug("Cleared all cookie stores: {}.", clearedCount);
        });
    }
}
