/*
 * Copies values from deprecated SSO keys into their newer clustered key names when an installation
 * already uses SSO as its security realm. ensure stops early on a fresh install or a non-SSO
 * realm, and otherwise runs SsoConfigPropertiesInitializer first. It then loads, in one query,
 * each of five old prefix keys together with its ClusteredKey name, plus the deprecated
 * sign-metadata flag. transferValues pairs old and new entities from that list and copies each old
 * value across when both exist. Its ORDER of 0 is the base from which the other two SSO steps
 * derive theirs.
 */
package com.lordeTia.properties;

import com.lordeTia.config.ClusteredKey;
import com.lordeTia.config.ClusteredKeyPrefix;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.sso.SsoConfigPropertiesInitializer;
import com.lordeTia.security.sso.SsoPropertyName;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transfers old values from deprecated keys to new keys.
 */
@Component
public class SsoBackwardCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final Integer ORDER = 0;

    /**
     * This old flag decides whether the stored signing key is carried over; it is only read here,
     * never written.
     */
    private final static String DEPRECATED_SSO_PROPERTY_SIGN_METADATA = "lordeTia.auth.sso.extendedMetadata.signMetadata";

    /**
     * The field is injected by Spring rather than through a constructor, so the class only works
     * as a Spring-managed instance.
     */
    @Autowired
    private ConfigService configService;

    @Override
    @Transactional
    public void ensure() {
        logger.info("Ensuring backwards compatibility of SAML SSO configuration.");
        ConfigEntity securityRealmEntity = configService.findPropertyByKey("lordeTia.securityRealm");
        // A missing realm property is taken as a clean installation with nothing to migrate.
        if (securityRealmEntity == null) {
            logger.info("Finished. Nothing to do - this is a clean installation.");
            return;
        }

        SecurityRealm securityRealm = SecurityRealm.fromStringOrDefault(securityRealmEntity.getValue(), SecurityRealm.DATABASE);
        if (securityRealm != SecurityRealm.SSO) {
            logger.info("Finished. Nothing to do - SSO has not been configured.");
            return;
        }

        // This runs before the load below, so the entities fetched afterwards reflect whatever the
        // initializer stored.
        new SsoConfigPropertiesInitializer(configService).init();

        List<ClusteredKeyPrefix> keyPrefixes = Arrays.asList(
                SsoPropertyName.METADATA_ENTITY_ID,
                SsoPropertyName.EXTENDED_METADATA_ENCRYPTION_KEY,
                SsoPropertyName.EXTENDED_METADATA_ENCRYPTION_KEY_PASSWORD,
                SsoPropertyName.EXTENDED_METADATA_SIGNING_KEY,
                SsoPropertyName.EXTENDED_METADATA_SIGNING_KEY_PASSWORD
        );

        // The capacity is 5 * 2 + 1 = 11: an old key and a new key for each prefix, plus the
        // deprecated sign-metadata key.
        List<String> keysToLoad = new ArrayList<>(keyPrefixes.size() * 2 + 1);
        for (ClusteredKeyPrefix keyPrefix : keyPrefixes) {
            keysToLoad.add(keyPrefix.toString());
            keysToLoad.add(ClusteredKey.getName(keyPrefix));
        }
        keysToLoad.add(DEPRECATED_SSO_PROPERTY_SIGN_METADATA);

        List<ConfigEntity> configEntities = configService.loadEntitiesByKeys(keysToLoad);
        transferValues(keyPrefixes, configEntities);

        logger.info("Backwards compatibility ensured.");
    }

    private void transferValues(List<ClusteredKeyPrefix> keyPrefixes, List<ConfigEntity> configEntities) {
        Optional<ConfigEntity> signMetadataConfigEntity = findByKey(configEntities, DEPRECATED_SSO_PROPERTY_SIGN_METADATA);
        // This is true only when the deprecated entity exists and its boolean value is TRUE; a
        // missing entity and a null value both give false.
        boolean signMetadata = signMetadataConfigEntity.isPresent() && Boolean.TRUE.equals(signMetadataConfigEntity.get().getBooleanValue());

        for (ClusteredKeyPrefix keyPrefix : keyPrefixes) {
            Optional<ConfigEntity> originalConfigEntity = findByKey(configEntities, keyPrefix.toString());
            if (originalConfigEntity.isPresent()) {
                // The old signing key is only transferred when metadata signing was enabled.
                boolean isSigningKey = Objects.equals(originalConfigEntity.get().getKey(), SsoPropertyName.EXTENDED_METADATA_SIGNING_KEY.toString());
                // Only the signing key itself is skipped; the signing key password still transfers
                // when present.
                if (isSigningKey && !signMetadata) {
                    continue;
                }

                Optional<ConfigEntity> newConfigEntity = findByKey(configEntities, ClusteredKey.getName(keyPrefix));
                // Nothing is copied when the new clustered key was not found in the loaded list.
                newConfigEntity.ifPresent(configEntity -> transferValue(originalConfigEntity.get(), configEntity));
            }
        }
    }

    private void transferValue(ConfigEntity originalConfigEntity, ConfigEntity newConfigEntity) {
        logger.info("Settings {} to {}.", newConfigEntity.getKey(), originalConfigEntity.getValue());
        newConfigEntity.setValue(originalConfigEntity.getValue());
    }

    /**
     * Scans the list in order and returns the first entity with an equal key; Objects.equals
     * tolerates null keys on either side.
     */
    private Optional<ConfigEntity> findByKey(List<ConfigEntity> list, String key) {
        return list.stream()
                .filter(it -> Objects.equals(key, it.getKey()))
                .findFirst();
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.sso.finished";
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
