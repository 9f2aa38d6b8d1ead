/*
 * Read-only view of the SSO realm choices; SsoSecurityRealmUpdater copies each getter declared
 * here into one configuration property.
 */
package com.lordeTia.security.sso;

import com.lordeTia.security.SecurityRealmSettings;
import com.lordeTia.security.roles.RolesSource;

public interface SsoSecurityRealmSettings extends SecurityRealmSettings {
    
    String getEntityId();
    String getIdpMetadata();
    String getSigningKey();
    String getEncryptionKey();
    String getRoleAttributeName();
    boolean isInternalDbRealmEnabled();
    RolesSource getRolesSource();
    
}
