/*
 * Reads and writes configuration key/value records through ConfigDao, encrypting values for keys
 * listed as encoded fields of the mirror databases and masking those values on bulk reads. The
 * write methods pass changes through auditConfigUpdated, which records an audit event only for
 * real non-empty changes and leaves out the values of encoded keys. createOrUpdateProperties hands
 * each entry to createOrUpdateProperty, which flags a value as user-defined when it differs from
 * the built-in default. createOrUpdatePropertiesUserDefined and
 * createOrUpdateDefaultPropertiesWithComments encrypt encoded keys before saving. The class-level
 * @Transactional wraps every public method, and several read methods narrow it to read-only.
 */
package com.lordeTia.service.config;

import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.dao.config.ConfigDao;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationFilterHelper;
import com.lordeTia.domain.audit.events.config.ConfigUpdatedAuditEvent;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.dto.ConfigDto;
import com.lordeTia.mirrordb.utils.MirrorDbPropertiesHelper;
import com.lordeTia.properties.DefaultProperties;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.service.audit.AuditService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service("configService")
@Transactional
public class ConfigServiceImpl implements ConfigService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Shown instead of the stored value for keys that are encoded fields of a mirror database.
     */
    private static final String HIDDEN_PASSWORD = "*****";

    @Autowired
    private ConfigDao configDao;

    @Autowired
    private DefaultProperties defaultProperties;

    @Autowired
    private PasswordEncryptor passwordEncryptor;

    @Autowired
    private MirrorDbDao mirrorDbDao;

    private final AuditService auditService;

    @Autowired
    public ConfigServiceImpl(AuditService auditService) {
        this.auditService = auditService;
    }

    //encrypt passwords and saves
    @Transactional
    @Override
    public void createOrUpdatePropertiesUserDefined(Properties properties) {
        // get all encoded fields
        List<String> encodedFields = MirrorDbPropertiesHelper.getEncodedFieldsForAllMirrorDb(mirrorDbDao);

        String newValue;
        // Each entry is saved and audited on its own; Properties gives no ordering guarantee.
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {

            String key = (String) entry.getKey();

            // for encoded (only from all Mirror DBs) do encryption first --> save always in encrypted form
            if (encodedFields.contains(key)) {
                // Encoded keys are encrypted before saving, with the key passed to the encryptor,
                // so this path stores them only in encrypted form; the cast requires a String
                // value.
                newValue = passwordEncryptor.encrypt((String) entry.getValue(), key);
            } else {
                newValue = String.valueOf(entry.getValue());
            }

            // The DAO reports whether a row changed and what its previous value was, which the
            // audit needs to decide whether to log.
            ConfigDao.CreateOrUpdateResult res = configDao.createOrUpdateUserDefined(key, newValue);
            auditConfigUpdated(res.isUpdated(), key, res.getOldValue(), newValue);
        }
    }

    @Transactional
    @Override
    public void createOrUpdateProperties(Properties properties) {
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            Assert.notNull(entry.getKey(), "A key must not be null.");
            String value = null;
            if (entry.getValue() != null) {
                // toString lets non-String values be stored as text; a null value stays null and
                // is rejected by createOrUpdateProperty's assertion.
                value = entry.getValue().toString();
            }
            createOrUpdateProperty(entry.getKey().toString(), value);
        }
    }

    @Transactional
    @Override
    public void createOrUpdateDefaultPropertiesWithComments(Map<String, String> properties, Map<String, String> comments) {
        // Fetched once per call and reused for every entry.
        List<String> encodedFields = MirrorDbPropertiesHelper.getEncodedFieldsForAllMirrorDb(mirrorDbDao);

        String value;
        for (Map.Entry<String, String> entry : properties.entrySet()) {

            String key = entry.getKey();

            // for encoded (only from all Mirror DBs) do encryption first --> save always in encrypted form
            if (encodedFields.contains(key)) {
                value = passwordEncryptor.encrypt(entry.getValue(), key);
            } else {
                value = entry.getValue();
            }

            String comment = comments.get(key);

            ConfigEntity configEntity = configDao.findByKey(key);
            if (configEntity == null) {
                // New keys are stored with the not-user-defined flag, the same flag
                // createOrUpdateProperty passes when a value equals its default.
                configDao.createOrUpdate(key, value, false, comment);
            } else {
                String oldValue = configEntity.getValue();
                // Only a value still marked as default is overwritten, so a value the user changed
                // survives a reload of defaults; the comment is replaced whenever it differs.
                if (configEntity.isDefaultValue()) {
                    configEntity.setValue(value);
                }
                if (!ObjectUtils.nullSafeEquals(comment, configEntity.getComment()))  {
                    configEntity.setComment(comment);
                }
                auditConfigUpdated(true, key, oldValue, value);
            }
        }
    }

    @Transactional
    @Override
    public void createOrUpdateProperty(String key, String value) {
        Assert.notNull(key, "Key must not be null.");
        Assert.notNull(value, "Value must not be null.");

        // The default's value decides the user-defined flag: with a default of 30, saving 30 gives
        // false and saving 45 gives true, while a key with no default is always user-defined.
        ConfigEntity defaultConfigEntity = defaultProperties.get(key);
        boolean isDefinedByUser = true;
        if (defaultConfigEntity != null) {
            isDefinedByUser = !ObjectUtils.nullSafeEquals(defaultConfigEntity.getValue(), value);
        }

        ConfigDao.CreateOrUpdateResult res = configDao.createOrUpdate(key, value, isDefinedByUser);
        auditConfigUpdated(res.isUpdated(), key, res.getOldValue(), value);
    }

    @Override
    public ConfigEntity findById(Long id) {
        return configDao.findById(id);
    }

    @Transactional(readOnly = true)
    @Override
    public List<ConfigDto> loadAllPropertiesFromDatabaseHidePasswords() {
        List<ConfigEntity> properties = configDao.loadAll();

        // get all encoded fields
        List<String> encodedFields = MirrorDbPropertiesHelper.getEncodedFieldsForAllMirrorDb(mirrorDbDao);

        List<ConfigDto> dtos = new ArrayList<>(properties.size());
        for (ConfigEntity config : properties) {
            ConfigDto configDto = ConfigDto.fromEntity(config);

            // for encoded (only from all Mirror DBs) hide password
            if (encodedFields.contains(config.getKeyWithoutNumericSuffix())) {
                configDto.setValue(HIDDEN_PASSWORD);
            }

            dtos.add(configDto);
        }
        dtos.sort(new KeyConfigDtoComparator());
        return dtos;
    }

    @Transactional(readOnly = true)
    @Override
    public Map<String, String> loadPropertiesFromDatabaseAsMap() {
        return configDao.loadAllValues();
    }

    @Transactional(readOnly = true)
    @Override
    public Map<String, String> loadKeyValueMapByPrefix(String prefix) {
        return configDao.loadByPrefixAsMap(prefix);
    }

    @Override
    public List<ConfigDto> loadByKeys(Collection<String> keys) {
        List<ConfigEntity> configEntities = loadEntitiesByKeys(keys);
        List<ConfigDto> configDtos = new ArrayList<>(configEntities.size());
        for (ConfigEntity configEntity : configEntities) {
            configDtos.add(ConfigDto.fromEntity(configEntity));
        }
        return configDtos;
    }

    @Transactional(readOnly = true)
    @Override
    public Map<String, String> loadByKeysAsMap(Collection<String> keys) {
        return configDao.loadValuesByKeys(keys);
    }

    @Override
    public List<ConfigEntity> loadEntitiesByKeys(Collection<String> keys) {
        // One IN condition on the key, inside an OR group, selects every row whose key is in keys.
        ConditionItem ci = new ConditionItem(ConditionEntry.KEY,
                ConditionOperator.IN,
                keys,
                ConditionEntry.KEY.getEnumName());
        ConditionGroup group = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, ci);

        return configDao.findListByFilter(new LordeTiaFilter(group, null));
    }

    @Transactional(readOnly = true)
    @Override
    public Map<String, ConfigEntity> loadEntitiesAsMapByKey(Collection<String> keys) {
        // Collectors.toMap throws IllegalStateException if two entities share a key.
        return loadEntitiesByKeys(keys).stream()
                .collect(Collectors.toMap(ConfigEntity::getKey, item -> item));
    }

    @Transactional(readOnly = true)
    @Override
    public List<ConfigEntity> loadEntitiesByKeyPrefixes(Collection<String> keyPrefixes) {
        return configDao.loadEntitiesByPrefixes(keyPrefixes);
    }

    @Transactional(readOnly = true)
    @Override
    public ConfigProperties loadPropertiesByKey(Collection<String> keys) {
        List<ConfigDto> configDtos = loadByKeys(keys);
        ConfigProperties properties = new ConfigProperties();
        for (ConfigDto configDto : configDtos) {
            // Null values become empty strings because Properties cannot hold null.
            properties.setProperty(configDto.getKey(), getValueNullSafe(configDto));
        }
        return properties;
    }

    private String getValueNullSafe(ConfigDto configDto) {
        if (configDto.getValue() != null) {
            return configDto.getValue();
        }
        return "";
    }

    @Transactional(readOnly = true)
    @Override
    public ConfigEntity findPropertyByKey(String key) {
        return configDao.findByKey(key);
    }

    private void auditConfigUpdated(boolean updated, String key, String oldValue, String newValue) {
        // get all encoded fields
        List<String> encodedFields = MirrorDbPropertiesHelper.getEncodedFieldsForAllMirrorDb(mirrorDbDao);

        // Encoded fields are fetched again on each call, so the loops above do one lookup per
        // entry.
        boolean isPasswordConfig = encodedFields.contains(key);

        // audit only real changes of non-empty values; encoded values are compared decrypted and their values are not audited
        if (updated && (!Objects.equals(oldValue, newValue)) && (StringUtils.hasLength(oldValue) || StringUtils.hasLength(newValue)) && (!isPasswordConfig ||
                (!Objects.equals(passwordEncryptor.decrypt(oldValue, key), passwordEncryptor.decrypt(newValue, key))))) {
            // Example: old null and new empty string are both empty, so nothing is audited; for an
            // encoded key, two ciphertexts of the same secret differ as strings but decrypt equal,
            // so nothing is audited either.
            String oldValueToAudit = oldValue;
            String newValueToAudit = newValue;
            if (isPasswordConfig) {
                // Encoded values are blanked so the audit event records only that the key changed.
                oldValueToAudit = null;
                newValueToAudit = null;
            }

            auditService.auditEvent(new ConfigUpdatedAuditEvent(key, oldValueToAudit, newValueToAudit));
        }
    }

    @Override
    public void delete(Collection<ConfigEntity> propsToDelete) {
        // Each entity is logged by key and removed one at a time within the class-level
        // transaction.
        propsToDelete.forEach(configEntity -> {
            logger.info("Deleting a config property: {}", configEntity.getKey());
            configDao.remove(configEntity);
        });
    }
}
