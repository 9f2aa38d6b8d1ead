/*
 * Read-only accessors for proxy settings: enabled flag, host, port, credentials, auth scheme and
 * anonymity.
 */
package com.lordeTia.mirrordb.config;

public interface Proxy {
    boolean isEnabled();

    String getHost();

    Integer getPort();

    String getUser();

    String getPassword();

    String getAuthScheme();

    boolean isAnonymous();

}
