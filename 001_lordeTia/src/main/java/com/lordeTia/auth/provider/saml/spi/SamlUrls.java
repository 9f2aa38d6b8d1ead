package com.lordeTia.auth.provider.saml.spi;

/**
 * The service provider's SAML URLs, as paths below the base URL: log-in (starts SSO), log-out,
 * single logout, metadata and the assertion consumer (sso).
 */
public class SamlUrls {

    private final String baseUrl;
    private final String login;
    private final String logout;
    private final String singleLogout;
    private final String metadata;
    private final String sso;

    public SamlUrls(String baseUrl, String login, String logout, String singleLogout, String metadata, String sso) {
        this.baseUrl = baseUrl;
        this.login = login;
        this.logout = logout;
        this.singleLogout = singleLogout;
        this.metadata = metadata;
        this.sso = sso;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getLogin() {
        return login;
    }

    public String getLogout() {
        return logout;
    }

    public String getSingleLogout() {
        return singleLogout;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getSso() {
        return sso;
    }
}
