/*
 * This is the second SAML SSO compatibility step. From the configured security realm, it decides
 * whether three SSO properties keep their stored values or are flagged as defaults. When SSO is
 * not the realm, it also removes stored signing and encryption key material. ensure loads the four
 * keys as a map and resolves the realm once, with DATABASE as the default argument. It then passes
 * the realm and the matching entity to each helper in turn, and each helper returns without change
 * when its entity is missing. It runs before properties are loaded.
 */
package com.lordeTia.properties;

import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.roles.RolesSource;
import com.lordeTia.security.sso.SsoPropertyName;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;
import com.lordeTia.util.lang.EnumUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Updates the is-default flag of SSO related properties (side door, role source, local account requirement)
 * and deletes the default signing and encryption keys when SSO is not configured.
 */
@Component
public class Sso2BackwardCompatibility implements BackwardsCompatibility {

    /**
     * SsoBackwardCompatibility.ORDER is 0, so this evaluates to 1;
     * SsoSigningAlgorithmBackwardCompatibility then builds its own value as this plus one.
     */
    public static final Integer ORDER = SsoBackwardCompatibility.ORDER + 1;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ConfigService configService;

    public Sso2BackwardCompatibility(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    @Transactional
    public void ensure() {
        logger.info("Ensuring backwards compatibility #2 of SAML SSO configuration.");

        List<String> keysToLoad = Arrays.asList(
                "lordeTia.securityRealm",
                "lordeTia.securityRealm.allowDatabaseRealm",
                "lordeTia.auth.sso.role.source",
                "lordeTia.auth.sso.account.requireLocalAccountToLogin"
        );

        Map<String, ConfigEntity> configEntities = configService.loadEntitiesAsMapByKey(keysToLoad);

        ConfigEntity configEntitySecurityRealm = configEntities.get("lordeTia.securityRealm");
        // A missing realm entity is passed on as null rather than dereferenced.
        String securityRealmValue = configEntitySecurityRealm != null ? configEntitySecurityRealm.getValue() : null;
        SecurityRealm securityRealm = SecurityRealm.fromStringOrDefault(securityRealmValue, SecurityRealm.DATABASE);

        ConfigEntity configEntitySideDoor = configEntities.get("lordeTia.securityRealm.allowDatabaseRealm");
        ConfigEntity configEntityRoleSource = configEntities.get("lordeTia.auth.sso.role.source");
        ConfigEntity configEntityRequireLocalAccount = configEntities.get("lordeTia.auth.sso.account.requireLocalAccountToLogin");

        setIsDefaultOfSideDoorProperty(securityRealm, configEntitySideDoor);
        setIsDefaultOfRoleSourceProperty(securityRealm, configEntityRoleSource);
        setIsDefaultOfRequireLocalAccountProperty(securityRealm, configEntityRequireLocalAccount);
        deleteDefaultSigningAndEncryptionKeys(securityRealm);

        logger.info("Backwards compatibility ensured.");
    }

    private void deleteDefaultSigningAndEncryptionKeys(SecurityRealm securityRealm) {
        // With SSO as the realm, the existing keys and passwords are left alone; for DATABASE or
        // any other realm they are removed.
        if (securityRealm == SecurityRealm.SSO) {
            logger.info("Not changing signing and encryption keys and their passwords. SSO is already configure => i.e. keys must be correct already.");
            return;
        }

        // Deletes the entities loaded for the four SsoPropertyName prefixes, which cover both the
        // keys and their passwords, in one delete call.
        configService.delete(
                configService.loadEntitiesByKeyPrefixes(
                        Arrays.asList(
                                SsoPropertyName.EXTENDED_METADATA_SIGNING_KEY.toString(),
                                SsoPropertyName.EXTENDED_METADATA_ENCRYPTION_KEY.toString(),
                                SsoPropertyName.EXTENDED_METADATA_SIGNING_KEY_PASSWORD.toString(),
                                SsoPropertyName.EXTENDED_METADATA_ENCRYPTION_KEY_PASSWORD.toString()
                        )
                )
        );
    }

    private void setIsDefaultOfRoleSourceProperty(SecurityRealm securityRealm, ConfigEntity configEntity) {
        if (configEntity != null) {
            // If the value yields no RolesSource, the Optional is empty and the else branch flags
            // the property as default.
            Optional<RolesSource> rolesSource = EnumUtils.optionalValueOf(RolesSource.class, configEntity.getValue());

            // Only SSO together with SNOW_MIRROR keeps the stored value. For example, SSO with
            // another source, or DATABASE with SNOW_MIRROR, both set the default flag.
            if (securityRealm == SecurityRealm.SSO && rolesSource.isPresent() && (rolesSource.get() == RolesSource.SNOW_MIRROR)) {
                logger.info("Keeping role source set to ({}): {}", "lordeTia.auth.sso.role.source", rolesSource.get().getName());
                configEntity.setDefaultValue(false);
            } else {
                configEntity.setDefaultValue(true);
            }
        }
    }

    private void setIsDefaultOfSideDoorProperty(SecurityRealm securityRealm, ConfigEntity configEntity) {
        if (configEntity == null) {
            return;
        }

        // getBooleanValue may return null, which this rule treats like false.
        Boolean value = configEntity.getBooleanValue();
        // Under SSO, a false or null side door is kept as a user value. Under SSO with true, or
        // under any other realm, the property is flagged as default.
        if (securityRealm == SecurityRealm.SSO && (value == null || !value)) {
            logger.info("Keeping side door set to ({}): {}", "lordeTia.securityRealm.allowDatabaseRealm", value);
            configEntity.setDefaultValue(false);
        } else {
            configEntity.setDefaultValue(true);
        }
    }

    private void setIsDefaultOfRequireLocalAccountProperty(SecurityRealm securityRealm, ConfigEntity configEntity) {
        if (configEntity == null) {
            return;
        }

        Boolean value = configEntity.getBooleanValue();
        // This is the inverse of the side-door rule: under SSO only an explicit true is kept as
        // non-default, while false, null or a non-SSO realm set the default flag.
        if (securityRealm == SecurityRealm.SSO && (value != null) && value) {
            logger.info("Keeping side door set to ({}): {}", "lordeTia.auth.sso.account.requireLocalAccountToLogin", value);
            configEntity.setDefaultValue(false);
        } else {
            configEntity.setDefaultValue(true);
        }
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.sso2.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.BEFORE_PROPERTIES_LOADED;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
