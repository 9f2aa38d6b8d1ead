/*
 * Immutable proxy settings that can only be created through the three static factories, so enabled
 * is true exactly for the anonymous and authenticated forms. The shared DISABLED instance stands
 * for no proxy.
 */
package com.lordeTia.auth.provider.saml.spi;

/**
 * HTTP proxy through which the identity provider's metadata is read.
 */
public final class Proxy {

    /**
     * One shared instance, so every caller asking for no proxy gets the same object.
     */
    private static final Proxy DISABLED = new Proxy(false, null, 0, null, null, null);

    private final boolean enabled;
    private final String host;
    private final int port;
    private final String authScheme;
    private final String user;
    private final String password;

    private Proxy(boolean enabled, String host, int port, String authScheme, String user, String password) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.authScheme = authScheme;
        this.user = user;
        this.password = password;
    }

    public static Proxy getDisabled() {
        return DISABLED;
    }

    public static Proxy getAnonymousProxy(String host, Integer port) {
        // A null port becomes 0.
        return new Proxy(true, host, port != null ? port : 0, null, null, null);
    }

    public static Proxy getAuthenticatedProxy(String host, Integer port, String authScheme, String user, String password) {
        // A null port becomes 0, as in the anonymous form.
        return new Proxy(true, host, port != null ? port : 0, authScheme, user, password);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getAuthScheme() {
        return authScheme;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Only a non-empty user counts as credentials; a null or empty user gives false whatever the
     * password is.
     */
    public boolean hasCredentials() {
        return user != null && !user.isEmpty();
    }
}
