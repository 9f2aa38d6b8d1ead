/*
 * Turns SSO realm settings into user-defined configuration properties and saves them through
 * ConfigService in a single call. It returns the keys it set. supports makes this updater apply
 * only to the SSO realm.
 */
package com.lordeTia.security.sso;

import com.lordeTia.config.ClusteredKey;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.SecurityRealmUpdater;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SsoSecurityRealmUpdater implements SecurityRealmUpdater<SsoSecurityRealmSettings> {
    private final ConfigService configService;

    @Autowired
    public SsoSecurityRealmUpdater(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    public List<String> update(SsoSecurityRealmSettings settings) {
        ConfigProperties props = new ConfigProperties();

        // These three names come from ClusteredKey.getName, the same call getAllPropertyNames
        // uses, so the keys written here match the names it lists.
        String entityIdKey = ClusteredKey.getName(SsoPropertyName.METADATA_ENTITY_ID);
        String signingKeyKey = ClusteredKey.getName(SsoPropertyName.EXTENDED_METADATA_SIGNING_KEY);
        String encryptionKeyKey = ClusteredKey.getName(SsoPropertyName.EXTENDED_METADATA_ENCRYPTION_KEY);

        // The realm marker and the database-realm flag use literal keys that are not in
        // SsoPropertyName. The flag is stored as the text "true" or "false".
        props.setNonNullString("lordeTia.securityRealm", SecurityRealm.SSO.name());
        props.setNonNullString("lordeTia.securityRealm.allowDatabaseRealm", String.valueOf(settings.isInternalDbRealmEnabled()));
        props.setNonNullString(entityIdKey, settings.getEntityId());
        props.setNonNullString(SsoPropertyName.IDP_XML_METADATA, settings.getIdpMetadata());
        // getRolesSource is dereferenced here, so a null roles source throws before anything is
        // saved.
        props.setNonNullString(SsoPropertyName.ROLE_SOURCE, settings.getRolesSource().getName());
        props.setNonNullString(SsoPropertyName.ROLE_ATTRIBUTE_NAME, settings.getRoleAttributeName());
        props.setNonNullString(signingKeyKey, settings.getSigningKey());
        props.setNonNullString(encryptionKeyKey, settings.getEncryptionKey());

        // Every property is collected in props first and written in one call. The return value
        // then lists the keys from props, not from what was stored.
        this.configService.createOrUpdatePropertiesUserDefined(props);
        return props.getKeys();
    }

    @Override
    public boolean supports(Object type) {
        // Matches by reference, so only the SecurityRealm.SSO constant itself selects this
        // updater.
        return type == SecurityRealm.SSO;
    }
}
