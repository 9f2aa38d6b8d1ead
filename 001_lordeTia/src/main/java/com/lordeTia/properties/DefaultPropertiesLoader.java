/*
 * Brings the stored configuration entries in line with the bundled defaults. populateProperties
 * first reads every stored entry into a key map and applies file-supplied values to the defaults,
 * skipping keys in OVERRIDE_EXCEPTIONS. It then creates missing entries or refreshes existing
 * ones, including per-database copies of dynamic database keys for each non-default mirror
 * database. Finally it deletes stored entries that no longer match a default or an existing
 * database. Both the create/update step and the delete step read the same snapshot map, so entries
 * persisted during the call are never candidates for deletion. encryptDatabasePasswordFields is a
 * separate entry point that encrypts secret values already in the store.
 */
package com.lordeTia.properties;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.dao.config.ConfigDao;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.utils.MirrorDbPropertiesHelper;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.util.StringUtilsExtension;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Populates {@link DefaultProperties default properties} into the database ({@link ConfigDao}).
 */
@Component
public class DefaultPropertiesLoader {

    /**
     * Contains properties which should not be overriden by the given file properties.
     */
    public static final Set<String> OVERRIDE_EXCEPTIONS = Set.of(
            "serviceNow.protocol",
            "serviceNow.host",
            "serviceNow.port",
            "serviceNow.username",
            "serviceNow.password",
            "mirror.jdbc.url",
            "mirror.jdbc.username",
            "mirror.jdbc.password",
            "mirror.db.type"
    );

    /**
     * Keys whose values are secrets; in this class the set is used only by loggableValue to mask
     * trace output, while encryption uses the list from MirrorDbPropertiesHelper instead.
     */
    public static final ImmutableSet<String> ENCODED_FIELDS = ImmutableSet.of(
            "config.jdbc.password",
            "mirror.jdbc.password",
            "mirror.jdbc.proxy.password",
            "serviceNow.password",
            "lordeTia.builtindb.mirror.jdbc.password",
            "lordeTia.proxy.httpPassword",
            "lordetia.mail.server.password",
            "lordeTia.auth.ldap.managerPassword",
            "serviceNow.oauth2.clientSecret",
            // SYNAPSE
            "mirror.synapse.azure.accountKey",
            // AZURE STORAGE
            "mirror.azure_storage.accountKey",
            "mirror.azure_storage.clientSecret",
            // FABRIC
            "mirror.fabric_warehouse.clientSecret",
            // AWS S3
            "mirror.s3.s3.secretKey",
            // RedShift S3
            "mirror.redshift.s3.secretKey",
            // GCP storage
            "mirror.gcp_storage.serviceAccountKey",
            // Snowflake
            "mirror.snowflake.privateKeyFilePassword",
            "mirror.snowflake.pat"
    );

    private static final Logger logger = LoggerFactory.getLogger(DefaultPropertiesLoader.class);

    private final ConfigDao configDao;
    private final MirrorDbDao mirrorDbDao;
    private final PasswordEncryptor passwordEncryptor;
    /**
     * Created here rather than injected; it supplies seeded values only for keys that do not exist
     * in the store yet.
     */
    private final NewPropertyValueForUpgrades newPropertyValueForUpgrades = new NewPropertyValueForUpgrades();
    private final DefaultProperties defaultProperties;

    public DefaultPropertiesLoader(ConfigDao configDao, DefaultProperties defaultProperties, MirrorDbDao mirrorDbDao, PasswordEncryptor passwordEncryptor) {
        this.configDao = configDao;
        this.defaultProperties = defaultProperties;
        this.mirrorDbDao = mirrorDbDao;
        this.passwordEncryptor = passwordEncryptor;
    }

    /**
     * Populates default properties into the database.
     */
    @Transactional
    public void populateProperties(Map<String, Object> fileProperties) {
        logger.info("Populating default properties into database.");
        // Snapshot taken before any change; the create/update lookups and the delete loop both
        // work against this map, not against a fresh query.
        final Map<String, ConfigEntity> currentDbProperties = configDao.loadAllAsMap();
        // File values are applied before the merge, so the create and update steps read the
        // overridden values instead of the bundled ones.
        overrideProperties(fileProperties, defaultProperties);
        createMissingOrUpdateExistingProperties(currentDbProperties);
        // Set.copyOf builds an unmodifiable set for fast id lookups in the delete step and rejects
        // null elements.
        final Set<Long> mirrorDbIds = Set.copyOf(mirrorDbDao.findAllIds());
        deleteRemovedProperties(currentDbProperties, mirrorDbIds);
        logger.info("Default properties populated successfully.");
    }

    @Transactional
    public void encryptDatabasePasswordFields(){
        encryptEncodedFields(configDao.loadAllAsMap());
    }

    /**
     * Walks the secret keys computed for all mirror databases and skips keys that have no stored
     * entry. Each found value is passed through encrypt together with its key. It is then marked
     * non-default, so that a later updateConfig, which overwrites only default-flagged entries,
     * keeps the encrypted value.
     */
    private void encryptEncodedFields(Map<String, ConfigEntity> configEntities) {
        var encodedFields = MirrorDbPropertiesHelper.getEncodedFieldsForAllMirrorDb(mirrorDbDao);
        for (String passwordKey : encodedFields) {
            var passwordConfigEntity = configEntities.get(passwordKey);
            if (passwordConfigEntity == null){
                continue;
            }
            passwordConfigEntity.setValue(passwordEncryptor.encrypt(passwordConfigEntity.getValue(), passwordKey));
            passwordConfigEntity.setDefaultValue(false);
        }
    }

    /**
     * Override all the default {@link ConfigEntity}s with values from fileProperties.
     * */
    private void overrideProperties(Map<String, Object> fileProperties, DefaultProperties defaultProperties) {
        // Only keys that already have a default entry are changed, so the file cannot add new
        // keys; keys in OVERRIDE_EXCEPTIONS are never taken from the file.
        for (Map.Entry<String, Object> entry : fileProperties.entrySet()) {
            if (!OVERRIDE_EXCEPTIONS.contains(entry.getKey())){
                var configEntity = defaultProperties.get(entry.getKey());
                if (configEntity != null) {
                    configEntity.setValue(getEntryValueAsString(entry));
                    configEntity.setDefaultValue(false);
                }
            }
        }
    }

    /**
     * A null value becomes an empty string; any other value uses toString, so an Integer 500
     * becomes "500".
     */
    private String getEntryValueAsString(Map.Entry<String, Object> entry) {
        String strValue = "";
        if (entry.getValue() != null){
            strValue = entry.getValue().toString();
        }
        return strValue;
    }

    private void createMissingOrUpdateExistingProperties(Map<String, ConfigEntity> currentDbProperties) {
        // One DynamicDatabaseProperties per non-default mirror database, carrying its id and
        // default flag; this list is used to compose per-database keys.
        final List<DynamicDatabaseProperties> dynamicNonDefaultDbProperties = mirrorDbDao.findNonDefault().stream()
                .map(mirrorDbEntity -> new DynamicDatabaseProperties(mirrorDbEntity.getId(), mirrorDbEntity.getIsDefaultDatabase()))
                .toList();

        for (var defaultConfigEntity : defaultProperties.asList()) {
            createMissingOrUpdateExistingProperty(defaultConfigEntity.getKey(), defaultConfigEntity, currentDbProperties);
            // Keys in DATABASE_DYNAMIC_PROPERTIES_SET are also created or updated once per
            // non-default database under a composed key, reusing the same default entry.
            if (ConfigEntity.DATABASE_DYNAMIC_PROPERTIES_SET.contains(defaultConfigEntity.getKey())){
                dynamicNonDefaultDbProperties.forEach(dynamicDbProps -> {
                    var key = dynamicDbProps.composePropertyKey(defaultConfigEntity.getKey());
                    createMissingOrUpdateExistingProperty(key, defaultConfigEntity, currentDbProperties);
                });
            }
        }
    }

    /**
     * Create or update property.
     */
    private void createMissingOrUpdateExistingProperty(String key, ConfigEntity defaultConfigEntity, Map<String, ConfigEntity> currentDbProperties) {
        // The seeded value is looked up only for keys missing from the store, and by the default's
        // plain key, not the composed one. For example, a missing "mirror.database.batchSize"
        // takes its value from a stored "serviceNow.number.of.records".
        var configEntity = currentDbProperties.get(key);
        NewPropertyValueForUpgrades.NewValue newValue = null;
        if (configEntity == null){ // create new property
            newValue = newPropertyValueForUpgrades.getValue(defaultConfigEntity.getKey(), currentDbProperties);
        }
        createOrUpdate(key, configEntity, defaultConfigEntity, newValue);
    }

    private void createOrUpdate(String key, ConfigEntity configEntity, ConfigEntity defaultConfigEntity, NewPropertyValueForUpgrades.NewValue newValue) {
        if (configEntity == null){
            createConfig(key, defaultConfigEntity, newValue);
        }else {
            updateConfig(defaultConfigEntity, configEntity);
        }
    }

    private void updateConfig(ConfigEntity defaultConfigEntity, ConfigEntity configEntity) {
        // Only entries still flagged as default follow the new default. A stored default "100"
        // with a new default "200" becomes "200", but a user-changed value stays. The comment is
        // refreshed in every case.
        if (configEntity.isDefaultValue()){
            configEntity.setValue(defaultConfigEntity.getValue());
        }
        configEntity.setComment(defaultConfigEntity.getComment());
        logger.trace("Updated: {}={}, isDefault={},", configEntity.getKey(), loggableValue(configEntity), configEntity.isDefaultValue());
    }

    private void createConfig(String key, ConfigEntity defaultConfigEntity, NewPropertyValueForUpgrades.NewValue newValue) {
        var configEntity = new ConfigEntity();
        configEntity.setKey(key);
        // A seeded value brings its own default flag; without one, the entry gets the default
        // value and is flagged as default.
        if (newValue != null){
            configEntity.setValue(newValue.value());
            configEntity.setDefaultValue(newValue.isDefaultValue());
        } else {
            configEntity.setValue(defaultConfigEntity.getValue());
            configEntity.setDefaultValue(true);
        }
        configEntity.setComment(defaultConfigEntity.getComment());
        configDao.persist(configEntity);
        logger.trace("Created: {}={}, isDefault={},", configEntity.getKey(), loggableValue(configEntity), configEntity.isDefaultValue());
    }

    /**
     * Masks values of encoded (secret) fields so that they never end up in the log.
     */
    private String loggableValue(ConfigEntity configEntity) {
        if (ENCODED_FIELDS.contains(configEntity.getKey())) {
            return "****";
        }
        return configEntity.getValue();
    }

    /**
     * Deletes properties which are not among the default properties anymore.
     */
    private void deleteRemovedProperties(Map<String, ConfigEntity> currentDbProperties, final Set<Long> mirrorDbIds) {
        // Dynamic database entries are kept only while their numeric suffix matches an existing
        // mirror database id and the prefix returned by getStringBeforeTheLastDot is in
        // DATABASE_DYNAMIC_PROPERTIES_SET. Dynamic entries without a suffix, or that are not
        // database properties, are kept. Boolean.TRUE.equals sends a null dynamic flag to the
        // non-dynamic branch, where an entry is removed when no default has its key.
        for (var configEntity : currentDbProperties.values()) {
            if (Boolean.TRUE.equals(configEntity.isDynamic())){
                if (configEntity.isDatabaseProperty()){
                    configEntity.getNumericSuffix().ifPresent(numericSuffix -> {
                        if (!mirrorDbIds.contains(numericSuffix)) {
                            logger.info("Removing DB property (DB does not exist anymore): {}", configEntity.getKey());
                            configDao.remove(configEntity);
                        } else if (!ConfigEntity.DATABASE_DYNAMIC_PROPERTIES_SET.contains(StringUtilsExtension.getStringBeforeTheLastDot(configEntity.getKey()))) {
                            logger.info("Removing DB property (DB property is not dynamic and therefore it should not exist): {}", configEntity.getKey());
                            configDao.remove(configEntity);
                        }
                    });
                }
            } else {
                var defaultCfg = defaultProperties.get(configEntity.getKey());
                if (defaultCfg == null) {
                    logger.info("Removing: {}", configEntity.getKey());
                    configDao.remove(configEntity);
                }
            }
        }
    }

    public DefaultProperties getDefaultProperties(){
        return defaultProperties;
    }
}
