package com.lordeTia.security.sso;

/**
 * Where SSO roles come from: the name of the SAML attribute holding them, read only when roles are
 * loaded from the identity provider.
 */
public final class RoleAttributes {

    private final String attributeName;

    private final boolean loadRolesFromIdp;

    private RoleAttributes(String attributeName, boolean loadRolesFromIdp) {
        this.attributeName = attributeName;
        this.loadRolesFromIdp = loadRolesFromIdp;
    }

    public static RoleAttributes create(String attributeName, boolean loadRolesFromIdp) {
        return new RoleAttributes(attributeName, loadRolesFromIdp);
    }

    public String getAttributeName() {
        return attributeName;
    }

    public boolean isLoadRolesFromIdp() {
        return loadRolesFromIdp && attributeName != null && !attributeName.isEmpty();
    }
}
