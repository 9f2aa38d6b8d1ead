/*
 * Manages mirror database records together with the per-database configuration properties that are
 * keyed by each record's id. Lookups go straight to MirrorDbDao. Creation persists the entity
 * first, then writes default properties for it through ConfigService. Deletion removes those
 * properties before removing the entity row. Whether a database is the default is fixed at
 * creation, from whether any default exists yet.
 */
package com.lordeTia.service.mirrordb;

import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.properties.DefaultProperties;
import com.lordeTia.properties.DefaultPropertiesLoader;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.wizard.ApiTypePropertyChangeHandler;
import com.lordeTia.ws.impl.ApiType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MirrorDbServiceImpl implements MirrorDbService {

    private static final Logger logger = LoggerFactory.getLogger(MirrorDbServiceImpl.class);

    @Autowired
    private MirrorDbDao mirrorDbDao;

    @Autowired
    private DefaultPropertiesLoader defaultPropertiesLoader;

    @Autowired
    private ConfigService configService;

    @Autowired
    private ApiTypePropertyChangeHandler apiTypePropertyChangeHandler;

    @Override
    @Transactional(readOnly = true)
    public List<MirrorDbEntity> findAll() {
        return mirrorDbDao.loadAll();
    }

    @Override
    @Transactional(readOnly = true)
    public List<MirrorDbEntity> findByIds(Collection<Long> ids) {
        return mirrorDbDao.findByIds(ids);
    }

    @Override
    public List<MirrorDbEntity> findByType(EndpointType type) {
        return mirrorDbDao.findByType(type);
    }

    @Override
    @Transactional(readOnly = true)
    public Long getUsageCount(Long id) {
        return mirrorDbDao.getUsageCount(id);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> findAllIds() {
        return mirrorDbDao.findAllIds();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> findAllIdsByType(EndpointType type) {
        return mirrorDbDao.findAllIdsByType(type);
    }

    @Override
    @Transactional(readOnly = true)
    public MirrorDbEntity findById(Long id) {
        return mirrorDbDao.findById(id);
    }

    @Override
    @Transactional(readOnly = true)
    public Long findIdBySyncId(Long syncId) {
        return mirrorDbDao.findIdBySyncId(syncId);
    }

    @Override
    @Transactional(readOnly = true)
    public MirrorDbEntity findByName(String name) {
        return mirrorDbDao.findByName(name);
    }

    /**
     * Deletes each id in turn inside one transaction; for example ids [4, 9] where 9 is missing
     * give 1 + 0 = 1.
     */
    @Override
    @Transactional
    public int deleteByIds(List<Long> ids) {
        int totalDeletedCount = 0;
        for (Long id : ids) {
            int deletedCount = deleteById(id);
            totalDeletedCount += deletedCount;
        }
        return totalDeletedCount;
    }

    /**
     * Returns 0 without touching configuration when the id is unknown.
     */
    @Override
    @Transactional
    public int deleteById(Long id) {
        MirrorDbEntity toDeleteEntity = findById(id);
        if (toDeleteEntity == null) {
            return 0;
        }
        // The same id and default flag used at creation rebuild the property keys, so exactly the
        // keys written for this database are found and deleted.
        DynamicDatabaseProperties propertiesToDelete = new DynamicDatabaseProperties(toDeleteEntity.getId(), toDeleteEntity.getIsDefaultDatabase());
        List<ConfigEntity> toDelete = configService.loadEntitiesByKeys(propertiesToDelete.composePropertyKeys(ConfigEntity.DATABASE_DYNAMIC_PROPERTIES));
        configService.delete(toDelete);
        // The entity row goes last, after its configuration rows, and the returned count is the
        // DAO's row count.
        return mirrorDbDao.deleteByIds(Collections.singletonList(id), MirrorDbEntity.class);
    }

    /**
     * Both the entity and its defaults are written in one transaction.
     */
    @Override
    @Transactional
    public MirrorDbEntity create(String alias, EndpointType endpointType) {
        MirrorDbEntity mirrorDbEntity = createMirrorDbEntity(alias, endpointType);
        createDefaultProperties(mirrorDbEntity);
        return mirrorDbEntity;
    }

    /**
     * For an existing id only the name changes; the type argument is ignored and no default
     * properties are written.
     */
    @Override
    @Transactional
    public MirrorDbEntity createOrUpdate(Long databaseId, EndpointType endpointType, String alias) {
        MirrorDbEntity mirrorDbEntity;
        if (databaseId == null) {
            mirrorDbEntity = create(alias, endpointType);
        } else {
            mirrorDbEntity = findById(databaseId);
            mirrorDbEntity.setName(alias);
        }
        return mirrorDbEntity;
    }

    /**
     * Persisting here, before createDefaultProperties runs, gives the entity the id that the
     * property keys are built from.
     */
    private MirrorDbEntity createMirrorDbEntity(String endpointAlias, EndpointType endpointType) {
        MirrorDbEntity mirrorDbEntity = new MirrorDbEntity();

        mirrorDbEntity.setIsDefaultDatabase(mirrorDbDao.findDefault() == null); //if this is the first DB, set it as a default
        mirrorDbEntity.setName(endpointAlias);
        mirrorDbEntity.setType(endpointType);
        mirrorDbDao.persist(mirrorDbEntity);
        return mirrorDbEntity;
    }

    /**
     * Generic defaults are filled first; putAll then overwrites any key that also has an
     * API-specific value. The result is saved with comments built from the dynamic properties.
     */
    private void createDefaultProperties(MirrorDbEntity mirrorDbEntity) {
        DefaultProperties defaultProperties = defaultPropertiesLoader.getDefaultProperties();
        DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(mirrorDbEntity.getId(), mirrorDbEntity.getIsDefaultDatabase());

        ConfigEntity.DATABASE_DYNAMIC_PROPERTIES.forEach(property -> setDefaultValue(dynamicDatabaseProperties, defaultProperties, property));

        // set API type specific default properties
        dynamicDatabaseProperties.getProperties().putAll(getApiSpecificDefaultProperties(mirrorDbEntity));

        configService.createOrUpdateDefaultPropertiesWithComments(dynamicDatabaseProperties.getPropertiesAsMap(), dynamicDatabaseProperties.getComments(configService));
    }

    /**
     * A missing default is skipped. It warns unless the key is in the optional set, and a null key
     * always warns, because the null check short-circuits to true.
     */
    private void setDefaultValue(DynamicDatabaseProperties dynamicDatabaseProperties, DefaultProperties defaultProperties, String propertyKey) {
        ConfigEntity defaultProperty = defaultProperties.get(propertyKey);
        if (defaultProperty == null) {
            if (propertyKey == null || !ConfigEntity.DATABASE_DYNAMIC_PROPERTIES_OPTIONAL_SET.contains(propertyKey)) {
                logger.warn("Default property {} was not found.", propertyKey);
            }
        } else {
            dynamicDatabaseProperties.setProperty(propertyKey, defaultProperty.getValue());
        }
    }

    /**
     * Reads the stored serviceNow.api.type value and, together with the shared properties, lets
     * the change handler derive batch-size defaults for this database.
     */
    private Properties getApiSpecificDefaultProperties(MirrorDbEntity mirrorDbEntity) {
        ConfigProperties dbProps = configService.loadPropertiesByKey(Collections.singletonList("serviceNow.api.type"));
        String apiTypeDb = dbProps.getProperty("serviceNow.api.type");
        ConfigProperties sharedProperties = apiTypePropertyChangeHandler.getSharedProperties();
        return apiTypePropertyChangeHandler.prepareDefaultBatchSizeProps(mirrorDbEntity, ApiType.fromString(apiTypeDb), sharedProperties);
    }
}
