/*
 * Carries a connection test request as it arrives. Every choice stays a String, including the
 * port, the API and auth types, the OAuth2 flow and the read replica state, and nothing here
 * parses them. Only getUrl and getProxyUrl add logic: the first builds the instance address from
 * protocol, instance and port, the second builds the proxy address from proxy host and port. All
 * other members are plain accessors.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.ws.ServiceNowInstance;

import org.apache.commons.lang3.StringUtils;

/**
 * The ServiceNow connection posted to the connection tester, as the page sends it (enums by name).
 */
public class ServiceNowConnectionInfo {
    private String protocol;
    private String instance;
    /**
     * Kept as text: getUrl trims any non-blank value and appends it without checking that it is a
     * number.
     */
    private String port;
    private String username;
    private String password;
    private String apiType;
    private String authType;
    private String oauth2Flow;
    private String oauth2ClientId;
    private String oauth2ClientSecret;
    private String oauth2TokenProviderUri;
    private String oauth2Scopes;
    private String readReplicaState;
    private String readReplicaName;
    /**
     * Both flags are primitives, so they are false until set.
     */
    private boolean monitorEnabled;
    private boolean proxyEnabled;
    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getOauth2Flow() {
        return oauth2Flow;
    }

    public void setOauth2Flow(String oauth2Flow) {
        this.oauth2Flow = oauth2Flow;
    }

    public String getOauth2ClientId() {
        return oauth2ClientId;
    }

    public void setOauth2ClientId(String oauth2ClientId) {
        this.oauth2ClientId = oauth2ClientId;
    }

    public String getOauth2ClientSecret() {
        return oauth2ClientSecret;
    }

    public void setOauth2ClientSecret(String oauth2ClientSecret) {
        this.oauth2ClientSecret = oauth2ClientSecret;
    }

    public String getOauth2TokenProviderUri() {
        return oauth2TokenProviderUri;
    }

    public void setOauth2TokenProviderUri(String oauth2TokenProviderUri) {
        this.oauth2TokenProviderUri = oauth2TokenProviderUri;
    }

    public String getOauth2Scopes() {
        return oauth2Scopes;
    }

    public void setOauth2Scopes(String oauth2Scopes) {
        this.oauth2Scopes = oauth2Scopes;
    }

    public String getReadReplicaState() {
        return readReplicaState;
    }

    public void setReadReplicaState(String readReplicaState) {
        this.readReplicaState = readReplicaState;
    }

    public String getReadReplicaName() {
        return readReplicaName;
    }

    public void setReadReplicaName(String readReplicaName) {
        this.readReplicaName = readReplicaName;
    }

    public boolean isMonitorEnabled() {
        return monitorEnabled;
    }

    public void setMonitorEnabled(boolean monitorEnabled) {
        this.monitorEnabled = monitorEnabled;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * The instance URL, e.g. "https://dev1.service-now.com" or, with port 8443,
     * "https://dev1.service-now.com:8443". A missing protocol means https.
     */
    public String getUrl() {
        // A null or blank protocol becomes "https". Any other value is only trimmed, so " http "
        // gives "http", and it is not checked further.
        String scheme = StringUtils.isNotBlank(protocol) ? protocol.trim() : "https";
        // If sanitizeInstanceName returns null, defaultString turns that into "", so the URL gets
        // an empty host instead of the text "null".
        String host = StringUtils.defaultString(ServiceNowInstance.sanitizeInstanceName(instance));
        // The colon is added only when the port is non-blank: " 8443 " gives ":8443", while null,
        // "" or spaces add nothing.
        return scheme + "://" + host + (StringUtils.isNotBlank(port) ? ":" + port.trim() : "");
    }

    /**
     * The proxy as host:port, or the host alone when no port is set.
     */
    public String getProxyUrl() {
        // The host is used untrimmed and the port trimmed. For example, host "proxy.example" with
        // port " 3128 " gives "proxy.example:3128", and a blank port leaves the host alone.
        return proxyHost + (StringUtils.isNotBlank(proxyPort) ? ":" + proxyPort.trim() : "");
    }
}
