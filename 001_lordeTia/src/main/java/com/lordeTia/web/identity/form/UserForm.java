package com.lordeTia.web.identity.form;

import com.lordeTia.domain.identity.SecurityRealm;

import java.util.List;

/**
 * A user as created or edited in the settings: name, timezone, roles and the realms the user
 * signs in through. The password is taken only when setPassword is true.
 * <p>
 * Not joined with web.wizard.form.UserForm: that one holds a single realm with the LDAP realm
 * settings, this one the realm list and roles of a stored user.
 */
public class UserForm extends PasswordForm {
    private Long userId;
    private String username;
    private String timezone;
    private List<Long> addedRoles;
    private List<SecurityRealm> securityRealm;
    private boolean setPassword;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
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

    public List<Long> getAddedRoles() {
        return addedRoles;
    }

    public void setAddedRoles(List<Long> addedRoles) {
        this.addedRoles = addedRoles;
    }

    public List<SecurityRealm> getSecurityRealm() {
        return securityRealm;
    }

    public void setSecurityRealm(List<SecurityRealm> securityRealm) {
        this.securityRealm = securityRealm;
    }

    public boolean isSetPassword() {
        return setPassword;
    }

    public void setSetPassword(boolean setPassword) {
        this.setPassword = setPassword;
    }
}
