/*
 * Builds the outbound proxy settings from lordeTia.proxy.* properties, reading them on every call
 * and returning one of three Proxy forms: disabled, anonymous or authenticated.
 */
package com.lordeTia.security.sso;

import com.lordeTia.auth.provider.saml.spi.Proxy;
import com.lordeTia.system.properties.PropertiesAccessor;

public class ProxyCreator {
    private final PropertiesAccessor propertiesAccessor;

    public ProxyCreator(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    /**
     * Returns a disabled proxy unless lordeTia.proxy.enabled is true. An unset host and port
     * become "" and 0. Credentials are read only when useCredentials is true.
     */
    public Proxy getProxy() {
        boolean proxyEnabled = propertiesAccessor.getBooleanProperty("lordeTia.proxy.enabled", false);
        if (!proxyEnabled) {
            return Proxy.getDisabled();
        }
        String host = propertiesAccessor.getProperty("lordeTia.proxy.httpHost", "");
        // The port is read as an Integer; for instance, an unset port with host proxy.local and
        // credentials off yields an anonymous proxy to proxy.local on port 0.
        Integer port = propertiesAccessor.getProperty("lordeTia.proxy.httpPort", Integer.class, 0);

        boolean useCredentials = propertiesAccessor.getBooleanProperty("lordeTia.proxy.useCredentials", false);
        if (!useCredentials) {
            return Proxy.getAnonymousProxy(host, port);
        }

        String user = propertiesAccessor.getProperty("lordeTia.proxy.httpUser", "");
        String password = propertiesAccessor.getProperty("lordeTia.proxy.httpPassword", "");
        String authScheme = propertiesAccessor.getProperty("lordeTia.proxy.authScheme", "");

        // Arguments go host, port, scheme, user, password, so the scheme comes before the
        // credentials.
        return Proxy.getAuthenticatedProxy(host, port, authScheme, user, password);
    }
}
