/*
 * Holds the ServiceNow connection settings as a mutable bean: each field has a plain getter and
 * setter, and nothing here validates them. Two extra getters turn the port and the OAuth2 flow
 * into property strings, with "" for unset. clearProxy sets the four proxy values to null but
 * leaves proxyEnabled as it is. copyTo overwrites every field of another form with this form's
 * values, nulls included, so the target ends up as an exact copy.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.ws.OAuth2Flow;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.impl.ApiType;

/**
 * The ServiceNow connection as edited in the settings and in the wizard: instance, credentials,
 * API and auth type, OAuth2 client, read replica and proxy.
 */
public class GenericServiceNowForm {
    private String protocol;
    private String instance;
    /**
     * Null means no port is set. Because it is an Integer it cannot hold non-numeric text, unlike
     * proxyPort below, which is kept as a String.
     */
    private Integer port;
    private String username;
    private String password;
    private ApiType apiType;
    private AuthType authType;
    /**
     * Null until a flow is chosen; getOauth2FlowAsString then yields "" instead of a constant
     * name.
     */
    private OAuth2Flow oauth2Flow;
    private String oauth2ClientId;
    private String oauth2ClientSecret;
    private String oauth2TokenProvider;
    private String oauth2Scope;
    private boolean sncPluginEnabled;
    private EnabledDisabledEnum readReplicaState;
    private String readReplicaName;
    /**
     * clearProxy does not touch this flag, so a caller that clears the proxy fields must set the
     * flag itself.
     */
    private boolean proxyEnabled;
    private String proxyHost;
    private String proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * copyTo carries this across along with the connection fields.
     */
    private boolean advancedSettingsVisible;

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

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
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

    public ApiType getApiType() {
        return apiType;
    }

    public void setApiType(ApiType apiType) {
        this.apiType = apiType;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public OAuth2Flow getOauth2Flow() {
        return oauth2Flow;
    }

    public void setOauth2Flow(OAuth2Flow oauth2Flow) {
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

    public String getOauth2TokenProvider() {
        return oauth2TokenProvider;
    }

    public void setOauth2TokenProvider(String oauth2TokenProvider) {
        this.oauth2TokenProvider = oauth2TokenProvider;
    }

    public String getOauth2Scope() {
        return oauth2Scope;
    }

    public void setOauth2Scope(String oauth2Scope) {
        this.oauth2Scope = oauth2Scope;
    }

    public boolean isSncPluginEnabled() {
        return sncPluginEnabled;
    }

    public void setSncPluginEnabled(boolean sncPluginEnabled) {
        this.sncPluginEnabled = sncPluginEnabled;
    }

    public EnabledDisabledEnum getReadReplicaState() {
        return readReplicaState;
    }

    public void setReadReplicaState(EnabledDisabledEnum readReplicaState) {
        this.readReplicaState = readReplicaState;
    }

    public String getReadReplicaName() {
        return readReplicaName;
    }

    public void setReadReplicaName(String readReplicaName) {
        this.readReplicaName = readReplicaName;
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

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public boolean isAdvancedSettingsVisible() {
        return advancedSettingsVisible;
    }

    public void setAdvancedSettingsVisible(boolean advancedSettingsVisible) {
        this.advancedSettingsVisible = advancedSettingsVisible;
    }

    /**
     * The port as stored in the properties: "" when none is set.
     */
    public String getPortAsString() {
        // Example: port 8443 gives "8443". A null port gives "" rather than the text "null" that
        // string conversion of null would produce.
        return port != null ? port.toString() : "";
    }

    /**
     * The flow as stored in the properties: its name, or "" when none is set.
     */
    public String getOauth2FlowAsString() {
        // Example: a set flow gives its constant name, and Enum.valueOf on the same type turns
        // that name back into the constant. "" stands for none, and Enum.valueOf("") would throw,
        // so whatever reads the stored value has to treat "" as unset.
        return oauth2Flow != null ? oauth2Flow.name() : "";
    }

    /**
     * Empties the proxy fields; called when the proxy is disabled, so none of them is stored.
     */
    public void clearProxy() {
        // Only these four fields change; the enabled flag and every other setting keep their
        // values.
        proxyHost = null;
        proxyPort = null;
        proxyUsername = null;
        proxyPassword = null;
    }

    /**
     * Copies every field into the given form.
     */
    public void copyTo(GenericServiceNowForm form) {
        // Fields are assigned directly, so a setter overridden in a subclass is not called here.
        // Each field is a primitive, a String, an Integer or an enum, all immutable, so later
        // changes to either form do not show in the other. A field added to the class must also be
        // added here, or copyTo leaves the target's old value in place.
        form.protocol = this.protocol;
        form.instance = this.instance;
        form.port = this.port;
        form.username = this.username;
        form.password = this.password;
        form.apiType = this.apiType;
        form.authType = this.authType;
        form.oauth2Flow = this.oauth2Flow;
        form.oauth2ClientId = this.oauth2ClientId;
        form.oauth2ClientSecret = this.oauth2ClientSecret;
        form.oauth2TokenProvider = this.oauth2TokenProvider;
        form.oauth2Scope = this.oauth2Scope;
        form.sncPluginEnabled = this.sncPluginEnabled;
        form.readReplicaState = this.readReplicaState;
        form.readReplicaName = this.readReplicaName;
        form.proxyEnabled = this.proxyEnabled;
        form.proxyHost = this.proxyHost;
        form.proxyPort = this.proxyPort;
        form.proxyUsername = this.proxyUsername;
        form.proxyPassword = this.proxyPassword;
        form.advancedSettingsVisible = this.advancedSettingsVisible;
    }
}
