/*
 * Holds one proxy in a static reference that is read by two JVM-wide wrappers. configure sets or
 * clears the reference and, for the first usable proxy, wraps the current default ProxySelector
 * and Authenticator. From then on both wrappers read the reference on every request, so later
 * calls only swap or clear it. Nothing here removes the wrappers; with the reference cleared, they
 * hand every request to the defaults they wrapped.
 */
package com.lordeTia.database.jdbc.driver.sqlserver;

import com.lordeTia.mirrordb.config.Proxy;
import com.lordeTia.util.StringUtilsExtension;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes Microsoft Entra ID login requests of the JDBC driver through the configured HTTP proxy.
 * <p>
 * Requests to {@code login.microsoftonline.com}, {@code login.windows.net}, {@code login.microsoft.com}
 * and {@code sts.windows.net} are redirected by an installed {@link ProxySelector} / {@link Authenticator}
 * pair; all other requests are handed to the previously installed ones.
 */
public final class EntraLoginProxySupport {

    private static final Logger logger = LoggerFactory.getLogger(EntraLoginProxySupport.class);

    private static final Set<String> ENTRA_LOGIN_HOSTS = Set.of(
            "login.microsoftonline.com",
            "login.windows.net",
            "login.microsoft.com",
            "sts.windows.net"
    );

    /**
     * Shared by configure and both wrappers, with null meaning no redirection. Because it is
     * atomic, the wrappers can read it on every request without the configure lock.
     */
    private static final AtomicReference<Proxy> CURRENT_PROXY = new AtomicReference<>();
    /**
     * Read and written only inside the synchronized configure, so the wrappers are installed at
     * most once.
     */
    private static boolean installed = false;

    private EntraLoginProxySupport() {
    }

    /**
     * Configures the proxy used for redirecting the Entra ID login requests.
     * Passing {@code null} or a disabled proxy removes the redirection again.
     *
     * @param proxy proxy configuration of the endpoint (may be {@code null})
     */
    public static synchronized void configure(Proxy proxy) {
        // A proxy without a host that has text, or without a port, is treated like null or
        // disabled: the reference is cleared and nothing is installed.
        if (proxy == null || !proxy.isEnabled()
                || !StringUtilsExtension.hasText(proxy.getHost())
                || proxy.getPort() == null) {
            CURRENT_PROXY.set(null);
            return;
        }
        CURRENT_PROXY.set(proxy);
        if (!installed) {
            // The current defaults are read before they are replaced, so each wrapper falls back
            // to whatever was installed before it.
            ProxySelector.setDefault(new EntraProxySelector(ProxySelector.getDefault()));
            Authenticator.setDefault(new ProxyAuthenticator(Authenticator.getDefault()));
            installed = true;
        }
        logger.info("Microsoft Entra login requests of the JDBC driver will use proxy {}:{}.",
                proxy.getHost(), proxy.getPort());
    }

    private static final class EntraProxySelector extends ProxySelector {

        private final ProxySelector delegate;

        private EntraProxySelector(ProxySelector delegate) {
            this.delegate = delegate;
        }

        @Override
        public List<java.net.Proxy> select(URI uri) {
            var proxy = CURRENT_PROXY.get();
            // Matching is exact after lower-casing: LOGIN.WINDOWS.NET matches, but a subdomain of
            // a listed host does not and goes to the delegate.
            if (proxy != null && uri != null && uri.getHost() != null
                    && ENTRA_LOGIN_HOSTS.contains(uri.getHost().toLowerCase())) {
                return List.of(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
            }
            // Without an earlier selector, all other hosts are reached directly.
            return delegate != null ? delegate.select(uri) : List.of(java.net.Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            if (delegate != null) {
                delegate.connectFailed(uri, sa, ioe);
            }
        }
    }

    private static final class ProxyAuthenticator extends Authenticator {

        private final Authenticator previous;

        private ProxyAuthenticator(Authenticator previous) {
            this.previous = previous;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            var proxy = CURRENT_PROXY.get();
            // These credentials are returned only for a proxy challenge from the configured host
            // and port, and only when the proxy is not marked anonymous. Server challenges and
            // other proxies go to the earlier Authenticator.
            if (getRequestorType() == RequestorType.PROXY && proxy != null && !proxy.isAnonymous()
                    && proxy.getHost().equalsIgnoreCase(getRequestingHost())
                    && proxy.getPort() == getRequestingPort()) {
                return new PasswordAuthentication(
                        StringUtilsExtension.getNonNullString(proxy.getUser()),
                        StringUtilsExtension.getNonNullString(proxy.getPassword()).toCharArray());
            }
            if (previous == null) {
                return null;
            }
            // The earlier authenticator's getPasswordAuthentication is protected, so it is asked
            // through this static method, with every request detail copied over.
            return Authenticator.requestPasswordAuthentication(previous,
                    getRequestingHost(), getRequestingSite(), getRequestingPort(),
                    getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(),
                    getRequestingURL(), getRequestorType());
        }
    }
}
