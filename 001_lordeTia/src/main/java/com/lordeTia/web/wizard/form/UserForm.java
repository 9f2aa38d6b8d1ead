/*
 * Form for the wizard's user step. It holds the username, timezone and chosen security realm plus
 * the LDAP connection and search settings, and exposes them through LdapSecurityRealmSettings.
 * copy and fill duplicate the whole form field by field on top of the inherited PasswordForm
 * copyTo. fillLdapProperties overwrites only the LDAP part from a DefaultLdapProperties source.
 */
package com.lordeTia.web.wizard.form;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.ldap.DefaultLdapProperties;
import com.lordeTia.security.ldap.LdapSecurityRealmSettings;
import com.lordeTia.web.identity.form.PasswordForm;

public class UserForm extends PasswordForm implements LdapSecurityRealmSettings {
    private String username;
    private String timezone;
    /**
     * Defaults to DATABASE, so a new form reports the database realm until a setter or fill
     * changes it.
     */
    private SecurityRealm securityRealm = SecurityRealm.DATABASE;

    // LDAP security realm properties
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
     * Boxed Boolean left null until set, so both getters below can return null rather than false.
     */
    private Boolean showAdvancedProperties;

    public UserForm() {
        super();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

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
     * Both this and getShowAdvancedProperties return the same field. Keep the two in step if the
     * field changes.
     */
    public Boolean isShowAdvancedProperties() {
        return showAdvancedProperties;
    }

    public void setShowAdvancedProperties(Boolean showAdvancedProperties) {
        this.showAdvancedProperties = showAdvancedProperties;
    }

    public Boolean getShowAdvancedProperties() {
        return showAdvancedProperties;
    }

    public UserForm copy() {
        return fill(new UserForm());
    }

    /**
     * A null target is returned as null with nothing copied. Otherwise copyTo runs first for the
     * inherited state, then every field of this class is assigned directly. The values are
     * strings, an enum and a Boolean, so the two forms share references. Returns the same object
     * it was given.
     */
    public UserForm fill(UserForm userForm) {
        if (userForm != null) {
            copyTo(userForm);
            userForm.username = this.username;
            userForm.timezone = this.timezone;
            userForm.securityRealm = this.securityRealm;
            userForm.ldapServer = this.ldapServer;
            userForm.managerDn = this.managerDn;
            userForm.managerPassword = this.managerPassword;
            userForm.baseDn = this.baseDn;
            userForm.userDn = this.userDn;
            userForm.userSearchFilter = this.userSearchFilter;
            userForm.groupDn = this.groupDn;
            userForm.groupRoleAttribute = this.groupRoleAttribute;
            userForm.groupSearchFilter = this.groupSearchFilter;
            userForm.showAdvancedProperties = this.showAdvancedProperties;
        }
        return userForm;
    }

    /**
     * Replaces the nine LDAP fields with the values from ldapProperties, including any nulls it
     * returns. Username, timezone, securityRealm and showAdvancedProperties are left as they were.
     * A null argument changes nothing.
     */
    public void fillLdapProperties(DefaultLdapProperties ldapProperties) {
        if (ldapProperties != null) {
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
}
