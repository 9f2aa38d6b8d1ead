/*
 * Seeds default values for five clustered SAML properties when the application initializes. It
 * loads those keys plus two keystore default keys from ConfigService, fills each missing clustered
 * key with a default, and writes the map back with descriptions in one transaction. Existing
 * values are left as loaded; only absent keys receive defaults.
 */
package com.lordeTia.security.sso;

import com.google.common.collect.Maps;
import com.lordeTia.config.ClusteredKey;
import com.lordeTia.service.cluster.ClusterNodeIdHolder;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.init.Initializer;
import com.lordeTia.util.ToStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class SsoConfigPropertiesInitializer implements Initializer {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Default for the entity ID when none is stored.
     */
    private static final String DEFAULT_ENTITY_ID = "LordeTia";

    private final ConfigService configService;
    private final String entityIdKey;
    private final String singingKeyKey;
    private final String singingKeyPassword;
    private final String encryptionKeyKey;
    private final String encryptionKeyPassword;
    private final String defaultKeystorePasswordKey;
    private final String defaultSigningKeyKey;

    @Autowired
    public SsoConfigPropertiesInitializer(ConfigService configService) {
        this.configService = configService;
        // The five clustered names are built from SsoPropertyName through ClusteredKey.getName,
        // while the two keystore default names below are plain strings.
        this.entityIdKey = ClusteredKey.getName(SsoPropertyName.METADATA_ENTITY_ID);
        this.singingKeyKey = ClusteredKey.getName(SsoPropertyName.EXTENDED_METADATA_SIGNING_KEY);
        this.singingKeyPassword = ClusteredKey.getName(SsoPropertyName.EXTENDED_METADATA_SIGNING_KEY_PASSWORD);
        this.encryptionKeyKey = ClusteredKey.getName(SsoPropertyName.EXTENDED_METADATA_ENCRYPTION_KEY);
        this.encryptionKeyPassword = ClusteredKey.getName(SsoPropertyName.EXTENDED_METADATA_ENCRYPTION_KEY_PASSWORD);
        // These two keys only supply defaults and are never filled in themselves.
        this.defaultKeystorePasswordKey = "lordeTia.auth.sso.saml.keystore.defaultKeyPassword";
        this.defaultSigningKeyKey = "lordeTia.auth.sso.saml.keystore.defaultKey";
    }

    @Override
    @Transactional
    public void init() {
        logger.info("Initializing SAML SSO properties for NodeId={}.", ClusterNodeIdHolder.CLUSTER_NODE_ID);
        // This implementation adds default value for new config properties
        List<String> allClusteredKeys = Arrays.asList(entityIdKey, singingKeyKey, singingKeyPassword, encryptionKeyKey, encryptionKeyPassword);
        List<String> allKeys = new ArrayList<>(allClusteredKeys);
        allKeys.add(defaultKeystorePasswordKey);
        allKeys.add(defaultSigningKeyKey);
        // Whether a key is present in the returned map decides below whether it gets a default.
        Map<String, String> configProperties = configService.loadByKeysAsMap(allKeys);

        String defaultPassword = "";
        if (configProperties.containsKey(defaultKeystorePasswordKey)) {
            defaultPassword = configProperties.get(defaultKeystorePasswordKey);
        }

        String defaultKey = "";
        if (configProperties.containsKey(defaultSigningKeyKey)) {
            defaultKey = configProperties.getOrDefault(defaultSigningKeyKey, "");
        }

        // The password is masked with ToStringUtils before logging, while the key name is logged
        // as is.
        logger.info("Default signing key: {}, password: {}", defaultKey, ToStringUtils.hidePassword(defaultPassword));

        // Signing and encryption share the same default key and password. The entity ID defaults
        // to LordeTia.
        Map<String, String> defaults = Maps.newHashMapWithExpectedSize(5);
        defaults.put(entityIdKey, DEFAULT_ENTITY_ID);
        defaults.put(singingKeyKey, defaultKey);
        defaults.put(singingKeyPassword, defaultPassword);
        defaults.put(encryptionKeyKey, defaultKey);
        defaults.put(encryptionKeyPassword, defaultPassword);

        // Only the five clustered keys are checked. Example: if only the entity ID is stored and
        // the keystore defaults are k1 and p1, the signing and encryption keys both become k1,
        // both passwords become p1, and the stored entity ID is kept.
        for (String key : allClusteredKeys) {
            if (!configProperties.containsKey(key)) {
                String defaultValue = defaults.getOrDefault(key, "");
                // Password defaults are masked in the log
                boolean isPasswordKey = key.equals(singingKeyPassword) || key.equals(encryptionKeyPassword);
                logger.debug("Contains a key: {}. Default value: {}", key,
                        isPasswordKey ? ToStringUtils.hidePassword(defaultValue) : defaultValue);
                // Adding to the loaded map means it ends up holding both stored and defaulted
                // values, and that combined map is what gets written.
                configProperties.put(key, defaultValue);
            } else {
                logger.debug("Does not contain a key: {}", key);
            }
        }

        // Descriptions exist only for the clustered keys; the keystore default keys, if they were
        // loaded, are passed along without one.
        Map<String, String> comments = new HashMap<>();
        comments.put(entityIdKey, "Uniquely identifies LordeTia application during SAML-based SSO on one specific LordeTia installation.");
        comments.put(singingKeyKey, "Name of the signing key in samlKeystore.jks. If not defined metadata will not be signed.");
        comments.put(singingKeyPassword, "Password of the signing key in samlKeystore.jks.");
        comments.put(encryptionKeyKey, "Name of the encryption key in samlKeystore.jks.");
        comments.put(encryptionKeyPassword, "Password of the encryption key in samlKeystore.jks.");

        // The whole map, existing values included, goes to
        // createOrUpdateDefaultPropertiesWithComments in a single call inside the init
        // transaction.
        if (!configProperties.isEmpty()) {
            configService.createOrUpdateDefaultPropertiesWithComments(configProperties, comments);
        }
    }
}
