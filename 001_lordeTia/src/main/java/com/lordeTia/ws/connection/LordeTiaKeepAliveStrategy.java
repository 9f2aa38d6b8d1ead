/*
 * Decides how long an idle pooled HTTP connection may be kept, taking the value from the default
 * strategy (the server's Keep-Alive header) and falling back to a configured time to live.
 */
package com.lordeTia.ws.connection;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LordeTiaKeepAliveStrategy implements ConnectionKeepAliveStrategy {

    private static final ConnectionKeepAliveStrategy delegate = DefaultConnectionKeepAliveStrategy.INSTANCE;

    /**
     * Defaults to 0, which leaves the default strategy's result unchanged.
     */
    @Value("${serviceNow.httpMessageSender.connection.ttlSeconds:0}")
    private int ttlSeconds;

    @Override
    public long getKeepAliveDuration(
            HttpResponse response,
            HttpContext context
    ) {

        long keepAliveDuration = delegate.getKeepAliveDuration(response, context);

        // use the delegated implementation value if it was there, otherwise use the configured TTL
        if (keepAliveDuration <= 0L && ttlSeconds > 0) {
            // Converts seconds to the milliseconds the pool expects, e.g. 30 becomes 30000.
            keepAliveDuration = ttlSeconds * 1000L;
        }
        return keepAliveDuration;
    }
}
