/*
 * Holds the SAML single sign-on settings as plain mutable fields with matching getters and
 * setters; nothing here checks, parses or converts them. The entity id, the identity provider
 * metadata and both keys are kept as text exactly as set, and every field stays null until a value
 * is bound.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.security.roles.RolesSource;

/**
 * The SSO (SAML) part of the security realm settings, nested in SecurityRealmForm as sso.
 */
public class SsoSecurityRealmForm {
    private String entityId;
    private String idpMetadata;
    private String signingKey;
    private String encryptionKey;
    private EnabledDisabledEnum internalDbRealm;
    private RolesSource rolesSource;
    /**
     * Stored independently of rolesSource: nothing here requires this to be set, or to be empty,
     * for any given roles source.
     */
    private String roleAttributeName;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getIdpMetadata() {
        return idpMetadata;
    }

    public void setIdpMetadata(String idpMetadata) {
        this.idpMetadata = idpMetadata;
    }

    public String getSigningKey() {
        return signingKey;
    }

    public void setSigningKey(String signingKey) {
        this.signingKey = signingKey;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public EnabledDisabledEnum getInternalDbRealm() {
        return internalDbRealm;
    }

    public void setInternalDbRealm(EnabledDisabledEnum internalDbRealm) {
        this.internalDbRealm = internalDbRealm;
    }

    public RolesSource getRolesSource() {
        return rolesSource;
    }

    public void setRolesSource(RolesSource rolesSource) {
        this.rolesSource = rolesSource;
    }

    public String getRoleAttributeName() {
        return roleAttributeName;
    }

    public void setRoleAttributeName(String roleAttributeName) {
        this.roleAttributeName = roleAttributeName;
    }
}
