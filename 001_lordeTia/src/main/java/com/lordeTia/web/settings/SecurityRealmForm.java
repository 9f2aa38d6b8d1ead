/*
 * Holds a security realm's settings for the settings page. LDAP values live in this object's own
 * fields, while SSO values are read through a nested SsoSecurityRealmForm, so one object serves as
 * both LdapSecurityRealmSettings and SsoSecurityRealmSettings. fillInLdapProperties loads the LDAP
 * fields from stored LdapProperties.
 */
package com.lordeTia.web.settings;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.ldap.LdapProperties;
import com.lordeTia.security.ldap.LdapSecurityRealmSettings;
import com.lordeTia.security.roles.RolesSource;
import com.lordeTia.security.sso.SsoSecurityRealmSettings;
import com.lordeTia.web.settings.form.SsoSecurityRealmForm;

public class SecurityRealmForm implements LdapSecurityRealmSettings, SsoSecurityRealmSettings {

    private SecurityRealm securityRealm;

    /**
     * Starts non-null because every SSO getter below dereferences it; setSso must keep it non-null
     * for them to work.
     */
    private SsoSecurityRealmForm sso = new SsoSecurityRealmForm();

    private String ldapServer;

    private String managerDn;

    private String managerPassword;

    private String baseDn;

    private String userDn;

    private String userSearchFilter;

    private String groupDn;

    private String groupRoleAttribute;

    private String groupSearchFilter;

    /**
     * Boxed, so it stays null until set; both accessors below return it as is, and callers that
     * unbox it need a non-null value.
     */
    private Boolean showAdvancedProperties;

    @Override
    public SecurityRealm getSecurityRealm() {
        return securityRealm;
    }

    public void setSecurityRealm(SecurityRealm securityRealm) {
        this.securityRealm = securityRealm;
    }

    @Override
    public String getLdapServer() {
        return ldapServer;
    }

    public void setLdapServer(String ldapServer) {
        this.ldapServer = ldapServer;
    }

    @Override
    public String getManagerDn() {
        return managerDn;
    }

    public void setManagerDn(String managerDn) {
        this.managerDn = managerDn;
    }

    @Override
    public String getManagerPassword() {
        return managerPassword;
    }

    public void setManagerPassword(String managerPassword) {
        this.managerPassword = managerPassword;
    }

    @Override
    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    @Override
    public String getUserDn() {
        return userDn;
    }

    public void setUserDn(String userDn) {
        this.userDn = userDn;
    }

    @Override
    public String getUserSearchFilter() {
        return userSearchFilter;
    }

    public void setUserSearchFilter(String userSearchFilter) {
        this.userSearchFilter = userSearchFilter;
    }

    @Override
    public String getGroupDn() {
        return groupDn;
    }

    public void setGroupDn(String groupDn) {
        this.groupDn = groupDn;
    }

    @Override
    public String getGroupRoleAttribute() {
        return groupRoleAttribute;
    }

    public void setGroupRoleAttribute(String groupRoleAttribute) {
        this.groupRoleAttribute = groupRoleAttribute;
    }

    @Override
    public String getGroupSearchFilter() {
        return groupSearchFilter;
    }

    public void setGroupSearchFilter(String groupSearchFilter) {
        this.groupSearchFilter = groupSearchFilter;
    }

    /**
     * JavaBeans treats an is-prefixed getter as a property reader only for primitive boolean, so
     * the get variant below is the one bean property access finds for this Boolean.
     */
    public Boolean isShowAdvancedProperties() {
        return showAdvancedProperties;
    }

    public Boolean getShowAdvancedProperties() {
        return showAdvancedProperties;
    }

    public void setShowAdvancedProperties(Boolean showAdvancedProperties) {
        this.showAdvancedProperties = showAdvancedProperties;
    }

    public SsoSecurityRealmForm getSso() {
        return sso;
    }

    public void setSso(SsoSecurityRealmForm sso) {
        this.sso = sso;
    }


    @Override
    public String getIdpMetadata() {
        return sso.getIdpMetadata();
    }

    @Override
    public String getSigningKey() {
        return sso.getSigningKey();
    }

    @Override
    public String getRoleAttributeName() {
        return sso.getRoleAttributeName();
    }

    @Override
    public boolean isInternalDbRealmEnabled() {
        // A missing internal-DB-realm value on the SSO form counts as disabled.
        return sso.getInternalDbRealm() != null && sso.getInternalDbRealm().getValue();
    }

    @Override
    public RolesSource getRolesSource() {
        return sso.getRolesSource();
    }

    @Override
    public String getEntityId() {
        return sso.getEntityId();
    }

    @Override
    public String getEncryptionKey() {
        return sso.getEncryptionKey();
    }

    /**
     * A null argument leaves the form untouched. Otherwise all nine LDAP fields are overwritten,
     * including with any nulls the source holds, while the realm, the SSO form and the advanced
     * flag keep their values.
     */
    public void fillInLdapProperties(LdapProperties ldapProperties) {
        if (ldapProperties == null) {
            return;
        }

        ldapServer = ldapProperties.getLdapServer();
        managerDn = ldapProperties.getManagerDn();
        managerPassword = ldapProperties.getManagerPassword();
        baseDn = ldapProperties.getBaseDn();
        userDn = ldapProperties.getUserDn();
        userSearchFilter = ldapProperties.getUserSearchFilter();
        groupDn = ldapProperties.getGroupDn();
        groupRoleAttribute = ldapProperties.getGroupRoleAttribute();
        groupSearchFilter = ldapProperties.getGroupSearchFilter();
    }
}
