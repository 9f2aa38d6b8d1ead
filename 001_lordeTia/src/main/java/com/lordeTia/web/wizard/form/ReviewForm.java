/*
 * Holds the wizard's review data as a flat set of string values, one per setting area (license,
 * ServiceNow connection, proxy, data and file endpoints, notifications, security realm, user and
 * LDAP server). Each value has a plain getter and setter, and the class has no other logic.
 */
package com.lordeTia.web.wizard.form;

public class ReviewForm {
    /**
     * Every field starts as null and stays so until its setter runs. No setter trims, checks or
     * converts its argument, so any string passed in, including null or empty, comes back
     * unchanged from the matching getter.
     */
    private String licenseInfo;
    /**
     * The ServiceNow fields carry instance, account, API type and auth type as text. API and auth
     * type are plain strings here, not enum values, so any value set on them is kept as given.
     */
    private String serviceNowInstance;
    private String serviceNowUsername;
    /**
     * The password is stored and returned as the same String it was set with; nothing in this
     * class masks or encodes it.
     */
    private String serviceNowPassword;
    private String serviceNowApiType;
    private String serviceNowAuthType;
    private String proxyInfo;
    /**
     * Each endpoint and the notifications area is split into an info string and a separate
     * credentials string, paired by a shared name prefix.
     */
    private String dataEndpointInfo;
    private String dataEndpointCredentials;
    private String fileEndpointInfo;
    private String fileEndpointCredentials;
    private String notificationsInfo;
    private String notificationsCredentials;
    /**
     * securityRealm is a String here, while UserForm keeps it as the SecurityRealm enum, so no
     * enum check applies when this one is set.
     */
    private String securityRealm;
    private String userInfo;
    private String ldapServer;

    public String getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo(String licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    public String getServiceNowInstance() {
        return serviceNowInstance;
    }

    public void setServiceNowInstance(String serviceNowInstance) {
        this.serviceNowInstance = serviceNowInstance;
    }

    public String getServiceNowUsername() {
        return serviceNowUsername;
    }

    public void setServiceNowUsername(String serviceNowUsername) {
        this.serviceNowUsername = serviceNowUsername;
    }

    public String getServiceNowPassword() {
        return serviceNowPassword;
    }

    public void setServiceNowPassword(String serviceNowPassword) {
        this.serviceNowPassword = serviceNowPassword;
    }

    public String getDataEndpointInfo() {
        return dataEndpointInfo;
    }

    public void setDataEndpointInfo(String dataEndpointInfo) {
        this.dataEndpointInfo = dataEndpointInfo;
    }

    public String getDataEndpointCredentials() {
        return dataEndpointCredentials;
    }

    public void setDataEndpointCredentials(String dataEndpointCredentials) {
        this.dataEndpointCredentials = dataEndpointCredentials;
    }

    public String getFileEndpointInfo() {
        return fileEndpointInfo;
    }

    public void setFileEndpointInfo(String fileEndpointInfo) {
        this.fileEndpointInfo = fileEndpointInfo;
    }

    public String getFileEndpointCredentials() {
        return fileEndpointCredentials;
    }

    public void setFileEndpointCredentials(String fileEndpointCredentials) {
        this.fileEndpointCredentials = fileEndpointCredentials;
    }

    public String getNotificationsInfo() {
        return notificationsInfo;
    }

    public void setNotificationsInfo(String notificationsInfo) {
        this.notificationsInfo = notificationsInfo;
    }

    public String getNotificationsCredentials() {
        return notificationsCredentials;
    }

    public void setNotificationsCredentials(String notificationsCredentials) {
        this.notificationsCredentials = notificationsCredentials;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public String getProxyInfo() {
        return proxyInfo;
    }

    public void setProxyInfo(String proxyInfo) {
        this.proxyInfo = proxyInfo;
    }

    public String getSecurityRealm() {
        return securityRealm;
    }

    public void setSecurityRealm(String securityRealm) {
        this.securityRealm = securityRealm;
    }

    public String getLdapServer() {
        return ldapServer;
    }

    public void setLdapServer(String ldapServer) {
        this.ldapServer = ldapServer;
    }

    public String getServiceNowApiType() {
        return serviceNowApiType;
    }

    public void setServiceNowApiType(String serviceNowApiType) {
        this.serviceNowApiType = serviceNowApiType;
    }
    
    public String getServiceNowAuthType() {
        return serviceNowAuthType;
    }

    public void setServiceNowAuthType(String serviceNowAuthType) {
        this.serviceNowAuthType = serviceNowAuthType;
    }
}
