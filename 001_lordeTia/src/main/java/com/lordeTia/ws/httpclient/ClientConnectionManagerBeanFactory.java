/*
 * Spring factory bean, registered as embeddedHttpClientConnectionManager, that builds the pooled
 * HTTP connection manager. Pool size, connection time-to-live and idle validation come from
 * configuration properties; getObject combines them into a PoolingHttpClientConnectionManager with
 * a fixed socket read timeout and wraps it in LordeTiaHttpClientConnectionManagerImpl.
 */
package com.lordeTia.ws.httpclient;

import java.util.concurrent.TimeUnit;

import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("embeddedHttpClientConnectionManager")
public class ClientConnectionManagerBeanFactory implements FactoryBean<LordeTiaHttpClientConnectionManager> {

    /**
     * 2.5 × 60 × 1000 = 150000 ms, so a socket read may wait up to two and a half minutes.
     */
    private static final int DEFAULT_READ_TIMEOUT_MILLISECONDS = (int)(2.5*60*1000);

    @Value("${serviceNow.httpMessageSender.max.connections}")
    private int maxTotalConnections;

    @Value("${serviceNow.httpMessageSender.max.connectionsExcess:5}")
    private int maxConnectionsExcess;

    @Value("${serviceNow.httpMessageSender.connection.hardTtlSeconds:0}")
    private int hardTtlSeconds;

    @Value("${serviceNow.httpMessageSender.connection.validateAfterSeconds:2}")
    private int validateAfterSeconds;

    @Autowired
    private ConnectionKeepAliveStrategy connectionKeepAliveStrategy;

    public LordeTiaHttpClientConnectionManager getObject() throws Exception {
        // The configured maximum plus the excess (default 5) sets both the per-route and the total
        // limit, so a single route may use the whole pool; for example 20 + 5 gives 25
        // connections.
        int maxConnectionCount = maxTotalConnections + maxConnectionsExcess;

        SocketConfig.Builder socketConfigBuilder = SocketConfig.custom();
        socketConfigBuilder.setSoTimeout(DEFAULT_READ_TIMEOUT_MILLISECONDS);

        // With the default hardTtlSeconds of 0, the time-to-live is not positive, which HttpClient
        // treats as no hard expiry for pooled connections.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(hardTtlSeconds, TimeUnit.SECONDS);
        connectionManager.setDefaultMaxPerRoute(maxConnectionCount);
        connectionManager.setMaxTotal(maxConnectionCount);
        connectionManager.setDefaultSocketConfig(socketConfigBuilder.build());
        // Converts seconds to milliseconds; with the default of 2, a pooled connection idle for
        // more than 2000 ms is validated before it is reused.
        connectionManager.setValidateAfterInactivity(validateAfterSeconds * 1000);

        return new LordeTiaHttpClientConnectionManagerImpl(connectionManager);
    }

    public Class<?> getObjectType() {
        return LordeTiaHttpClientConnectionManager.class;
    }
}
