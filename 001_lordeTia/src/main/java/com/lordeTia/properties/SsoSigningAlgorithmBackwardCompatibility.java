/*
 * Pins the SAML signature algorithm to SHA1 on installations that already use SSO as their
 * security realm. ensure loads the realm and algorithm entities as a map and resolves the realm
 * with DATABASE as the default argument. It does nothing further unless the realm is SSO. It runs
 * after properties are loaded with an order of Sso2BackwardCompatibility.ORDER plus one.
 */
package com.lordeTia.properties;

import com.lordeTia.auth.provider.saml.spi.SignatureAlgorithm;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SsoSigningAlgorithmBackwardCompatibility implements BackwardsCompatibility {

    /**
     * SsoBackwardCompatibility's 0, plus one for Sso2BackwardCompatibility, plus one here gives 2.
     */
    public static final Integer ORDER = Sso2BackwardCompatibility.ORDER + 1;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ConfigService configService;

    public SsoSigningAlgorithmBackwardCompatibility(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    @Transactional
    public void ensure() {
        logger.info("Ensuring backwards compatibility #3 of SAML SSO configuration: signing algorithm");

        List<String> keysToLoad = Arrays.asList(
                "lordeTia.securityRealm",
                "lordeTia.auth.sso.saml.signature.algorithm"
        );

        Map<String, ConfigEntity> configEntities = configService.loadEntitiesAsMapByKey(keysToLoad);

        ConfigEntity configEntitySecurityRealm = configEntities.get("lordeTia.securityRealm");
        ConfigEntity configEntitySigningAlgorithm = configEntities.get("lordeTia.auth.sso.saml.signature.algorithm");

        String securityRealmValue = configEntitySecurityRealm != null ? configEntitySecurityRealm.getValue() : null;
        SecurityRealm securityRealm = SecurityRealm.fromStringOrDefault(securityRealmValue, SecurityRealm.DATABASE);

        // For a missing realm entity, or any realm other than SSO, the algorithm property is left
        // untouched.
        if (securityRealm != SecurityRealm.SSO) {
            logger.info("Nothing to do because SSO is disabled.");
            logger.info("Backwards compatibility ensured.");
            return;
        }

        logger.info("SSO is enabled.");
        logger.info("Setting signing algorithm to SHA1 because that's what this LordeTia installation has been using.");
        // The non-default flag is set first, then the value becomes "SHA1", the name of the enum
        // constant. Both take effect through setters on the loaded entity with no separate save
        // call.
        configEntitySigningAlgorithm.setDefaultValue(false);
        configEntitySigningAlgorithm.setValue(SignatureAlgorithm.AlgorithmName.SHA1.name());

        logger.info("Backwards compatibility ensured.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.sso3.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
