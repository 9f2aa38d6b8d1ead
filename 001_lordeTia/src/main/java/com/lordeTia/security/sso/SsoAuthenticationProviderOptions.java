/*
 * Answers SSO login options by reading properties on each call, so changed values apply without
 * rebuilding this object.
 */
package com.lordeTia.security.sso;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.authentication.AuthenticationProviderOptions;
import com.lordeTia.security.roles.RolesSource;
import com.lordeTia.system.properties.PropertiesAccessor;

public class SsoAuthenticationProviderOptions implements AuthenticationProviderOptions {
    private final PropertiesAccessor propertiesAccessor;

    public SsoAuthenticationProviderOptions(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }


    @Override
    public boolean isLocalAccountRequiredToLogin() {
        return propertiesAccessor.getProperty("lordeTia.auth.sso.account.requireLocalAccountToLogin", Boolean.class);
    }

    @Override
    public boolean isCreateLocalAccountAfterLogin() {
        // Always the opposite of the require flag: requiring a local account means none is created
        // after login.
        return !isLocalAccountRequiredToLogin();
    }

    @Override
    public RolesSource getRolesSource() {
        // The property value must equal a RolesSource constant name exactly, or Enum.valueOf
        // throws IllegalArgumentException.
        return RolesSource.valueOf(propertiesAccessor.getProperty("lordeTia.auth.sso.role.source"));
    }

    @Override
    public String getDefaultLoginUrl() {
        // With the login page enabled the default is the local /login path; otherwise, including
        // when the flag is unset, it is the configured SAML login URL.
        if (propertiesAccessor.getProperty("lordeTia.auth.sso.loginPage.enabled", Boolean.class, false)) {
            return "/login";
        }

        return propertiesAccessor.getProperty("lordeTia.auth.sso.saml.urls.login");
    }

    @Override
    public boolean supports(SecurityRealm type) {
        return type == SecurityRealm.SSO;
    }
}
