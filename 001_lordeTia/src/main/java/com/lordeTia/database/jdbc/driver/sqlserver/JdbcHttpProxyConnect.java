/*
 * Lets a JDBC driver that accepts a socket factory reach the database through an HTTP proxy's
 * CONNECT tunnel. The constructor checks the definition and may register credentials, and each
 * socket it makes is a TunnelSocket that opens the tunnel when it is connected. Credentials sit in
 * one static map shared by all factories and by registerCredentials. They are served by a
 * ProxyAuthenticator, which each registration reinstalls as the default if something else has
 * replaced it.
 */
package com.lordeTia.database.jdbc.driver.sqlserver;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Socket factory that makes a JDBC driver connection go through an HTTP CONNECT proxy.
 *
 * Configure it with driver connection properties:
 * <pre>socketFactoryClass=com.lordeTia.database.jdbc.driver.sqlserver.JdbcHttpProxyConnect
 * socketFactoryConstructorArg=host:port[:user:password]</pre>
 */
public class JdbcHttpProxyConnect extends SocketFactory {

    private static final Logger logger = LoggerFactory.getLogger(JdbcHttpProxyConnect.class);

    private final InetSocketAddress proxyAddress;

    public JdbcHttpProxyConnect(String definition) {
        Assert.hasText(definition, "Proxy definition 'host:port[:user:password]' must be set");
        // The limit of 4 keeps any further colons in the password, so 'h:8080:u:p:w' has the
        // password 'p:w'. Three parts, such as 'h:8080:u', fail, and a host containing colons
        // cannot be written.
        var parts = definition.split(":", 4);
        Assert.isTrue(parts.length == 2 || parts.length == 4,
                "Proxy definition must be 'host:port[:user:password]'");
        var host = parts[0];
        Assert.hasText(host, "Proxy host must be set");
        var port = parsePort(parts[1]);
        // The host is looked up here; if the lookup fails, register stores the credentials under
        // the host name only.
        this.proxyAddress = new InetSocketAddress(host, port);
        if (parts.length == 4) {
            ProxyAuthenticator.register(this.proxyAddress,
                    new PasswordAuthentication(parts[2], parts[3].toCharArray()));
        }
    }

    /**
     * JdbcHttpProxyConnectSupport calls this because its constructor argument is only host:port,
     * so the factory the driver builds later finds the credentials already registered. The
     * password must not be null.
     */
    static void registerCredentials(String host, int port, String user, String password) {
        ProxyAuthenticator.register(new InetSocketAddress(host, port),
                new PasswordAuthentication(user, password.toCharArray()));
    }

    private static int parsePort(String value) {
        try {
            int port = Integer.parseInt(value.trim());
            // Spring's Assert throws IllegalArgumentException, so a port out of range, such as 0
            // or 70000, and a non-number both surface as IllegalArgumentException.
            Assert.isTrue(port > 0 && port <= 65535, "Proxy port must be between 1 and 65535");
            return port;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Proxy port must be a number", e);
        }
    }

    @Override
    public Socket createSocket() {
        // The socket is returned unconnected; the tunnel opens when the driver or one of the
        // overloads below connects it.
        return new TunnelSocket(new Proxy(Proxy.Type.HTTP, proxyAddress));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        var socket = createSocket();
        // Creating the address unresolved skips the local DNS lookup that the
        // InetSocketAddress(String, int) constructor would do.
        connectOrClose(socket, InetSocketAddress.createUnresolved(host, port));
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        var socket = createSocket();
        // This target is already resolved; TunnelSocket.connect turns it back into an unresolved
        // address built from its host string.
        connectOrClose(socket, new InetSocketAddress(host, port));
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
        // Both local-binding overloads throw, so a driver that needs a local bind fails at once
        // instead of connecting unbound.
        throw new UnsupportedOperationException("Binding to a local address is not supported");
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
        throw new UnsupportedOperationException("Binding to a local address is not supported");
    }

    private static void connectOrClose(Socket socket, InetSocketAddress address) throws IOException {
        try {
            // connect(address) means timeout 0, so TunnelSocket waits up to
            // DEFAULT_ANSWER_TIMEOUT_MS for the proxy when no read timeout is set.
            socket.connect(address);
        } catch (IOException | RuntimeException e) {
            // On failure the caller never gets the socket, so it is closed here before the
            // exception is rethrown.
            socket.close();
            throw e;
        }
    }

    /**
     * Socket tunnelling through the HTTP proxy. The target address is handed to the proxy unresolved,
     * and while no read timeout is set, the wait for the proxy's CONNECT answer is limited by the
     * connect timeout (or a default one); the original read timeout is restored afterwards.
     */
    private static final class TunnelSocket extends Socket {

        private static final int DEFAULT_ANSWER_TIMEOUT_MS = 60_000;

        private TunnelSocket(Proxy proxy) {
            super(proxy);
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            if (endpoint instanceof InetSocketAddress target && !target.isUnresolved()) {
                // resolve, if necessary, at the proxy rather than locally (proxied DNS)
                endpoint = InetSocketAddress.createUnresolved(target.getHostString(), target.getPort());
            }
            var soTimeout = getSoTimeout();
            // Example: timeout 15000 with no read timeout sets SO_TIMEOUT to 15000 for the
            // handshake, and timeout 0 sets 60000. A read timeout that is already set is kept and
            // bounds the answer instead.
            var answerTimeout = timeout > 0 ? timeout : DEFAULT_ANSWER_TIMEOUT_MS;
            var limitAnswer = soTimeout == 0;
            if (limitAnswer) {
                setSoTimeout(answerTimeout);
            }
            try {
                // For an HTTP proxy, the JDK's Socket sends CONNECT and reads the proxy's answer
                // inside connect, which is why the read timeout bounds the handshake.
                super.connect(endpoint, timeout);
            } finally {
                if (limitAnswer) {
                    try {
                        // Putting 0 back keeps the handshake limit from becoming the read timeout
                        // of the database session.
                        setSoTimeout(soTimeout);
                    } catch (SocketException ignore) {
                        // socket closed or failed during connect
                    }
                }
            }
        }
    }

    /**
     * Supplies the registered proxy credentials, looked up by proxy host/port, to proxy
     * authentication requests; all other requests go to the previously installed authenticator.
     *
     * Caveat: the credentials are also registered under the resolved IP address of the proxy, so
     * if two proxies resolve to the same IP address, the credentials registered last are used.
     */
    private static final class ProxyAuthenticator extends Authenticator {

        /**
         * Keys are lower-cased 'host:port'. Each proxy is stored under its host string and, if
         * resolved, under its IP too, so a challenge naming either form finds it.
         */
        private static final Map<String, PasswordAuthentication> CREDENTIALS = new ConcurrentHashMap<>();
        private static final Object INSTALL_LOCK = new Object();
        private static ProxyAuthenticator installed;

        private final Authenticator previous;

        private ProxyAuthenticator(Authenticator previous) {
            this.previous = previous;
        }

        static void register(InetSocketAddress proxy, PasswordAuthentication credentials) {
            PasswordAuthentication replaced =
                    CREDENTIALS.put(key(proxy.getHostString(), proxy.getPort()), credentials);
            // A warning is logged only when the user or password changes; registering identical
            // credentials again, as each new factory does, stays silent.
            if (replaced != null && !sameCredentials(replaced, credentials)) {
                logger.warn("Different proxy credentials were registered for the proxy {}:{}. " +
                                "The latest ones are used for all database connections through this proxy; " +
                                "databases cannot use different users on the same proxy.",
                        proxy.getHostString(), proxy.getPort());
            }
            if (proxy.getAddress() != null) {
                CREDENTIALS.put(key(proxy.getAddress().getHostAddress(), proxy.getPort()), credentials);
            }
            install();
        }

        /**
         * Installs the authenticator and installs it again after another authenticator replaced it.
         */
        private static void install() {
            synchronized (INSTALL_LOCK) {
                var current = Authenticator.getDefault();
                if (installed == null || current != installed) {
                    // The new wrapper wraps whatever is the default now, which may itself wrap an
                    // earlier ProxyAuthenticator; all of them read the same static map.
                    installed = new ProxyAuthenticator(current);
                    Authenticator.setDefault(installed);
                }
            }
        }

        private static boolean sameCredentials(PasswordAuthentication first, PasswordAuthentication second) {
            return first.getUserName().equals(second.getUserName())
                    && Arrays.equals(first.getPassword(), second.getPassword());
        }

        private static String key(String host, int port) {
            // Locale.ROOT keeps lower-casing independent of the default locale; under a Turkish
            // locale, for example, 'I' would lower-case differently.
            return host.toLowerCase(Locale.ROOT) + ":" + port;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // A PROXY challenge for an unregistered host:port, and any other kind of challenge,
            // goes to the earlier authenticator, or gets null if there is none.
            if (getRequestorType() == RequestorType.PROXY && getRequestingHost() != null) {
                var credentials = CREDENTIALS.get(key(getRequestingHost(), getRequestingPort()));
                if (credentials != null) {
                    return credentials;
                }
            }
            if (previous == null) {
                return null;
            }
            return Authenticator.requestPasswordAuthentication(previous,
                    getRequestingHost(), getRequestingSite(), getRequestingPort(),
                    getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(),
                    getRequestingURL(), getRequestorType());
        }
    }

}
