/*
 * When the API type changes, this computes new batch-size settings for ServiceNow and for every
 * mirror database, and updateBatchSize stores each one through ConfigService.
 * prepareBatchSizeProps loads the shared defaults once with getSharedProperties. It passes them to
 * prepareServiceNowBatchSize and to prepareDefaultBatchSizeProps, which runs for each database,
 * and merges all the results into one Properties object. The REST, SOAP or PERFORMANCE default for
 * the new type replaces the stored size. The delete size is reset to one shared default whatever
 * the API type.
 */
package com.lordeTia.service.wizard;

import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.ws.impl.ApiType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApiTypePropertyChangeHandler {

    private static final Logger logger = LoggerFactory.getLogger(ApiTypePropertyChangeHandler.class);

    private final ConfigService configService;
    private final MirrorDbService mirrorDbService;

    @Autowired
    public ApiTypePropertyChangeHandler(ConfigService configService,
                                        MirrorDbService mirrorDbService) {
        this.configService = configService;
        this.mirrorDbService = mirrorDbService;
    }

    public Properties updateBatchSize(ApiType oldApiType, ApiType newApiType) {

        Properties props = prepareBatchSizeProps(oldApiType, newApiType);

        for (Map.Entry<Object, Object> prop : props.entrySet())
        {
            logger.info("Updating {} from {} to {}.", "serviceNow.number.of.records", prop.getKey(), prop.getValue());
            // Keys and values are cast to String; any entry set through setProperty is a String.
            configService.createOrUpdateProperty((String) prop.getKey(), (String) prop.getValue());
        }

        return props;
    }

    /**
     * Prepares the default batch sizes for SN and all mirror databases when the apiType changes.
     */
    public Properties prepareBatchSizeProps(ApiType oldApiType, ApiType newApiType)
    {
        Properties properties = new Properties();

        // Identical types, including two nulls, return an empty result, so nothing is loaded or
        // written.
        if (oldApiType == newApiType)
            return new Properties();

        // The shared defaults are read once and reused for ServiceNow and for every database, so
        // the loop over databases does not query them again.
        ConfigProperties sharedProperties = getSharedProperties();

        properties.putAll(prepareServiceNowBatchSize(newApiType, sharedProperties));
        properties.putAll(prepareBatchSizePropsForAllMirrorDatabases(newApiType, sharedProperties));

        return properties;

    }

    public ConfigProperties getSharedProperties()
    {
        return configService.loadPropertiesByKey(
                Arrays.asList(
                        "serviceNow.number.of.records",
                        "serviceNow.number.of.records.restDefault",
                        "serviceNow.number.of.records.soapDefault",
                        "serviceNow.number.of.records.performanceDefault",

                        "mirror.database.batchSize.defaultRest",
                        "mirror.database.batchSize.defaultSoap",
                        "mirror.database.batchSize.defaultPerformance",
                        "mirror.database.batchSize.delete")
        );
    }

    private Properties prepareServiceNowBatchSize(ApiType newApiType, ConfigProperties sharedProperties) {
        Properties properties = new Properties();

        Integer defaultBatchSize = getDefaultRecordsBatchSize(newApiType, sharedProperties);
        // The stored value must parse as an integer, or Integer.parseInt throws
        // NumberFormatException.
        int batchSize = Integer.parseInt(sharedProperties.getProperty("serviceNow.number.of.records"));

        // update serviceNowBatchSize to some number that is supported by the newApiType
        if (!Objects.equals(batchSize, defaultBatchSize) && defaultBatchSize != null) {
            // For example, with a stored 500 and a REST default of 1000, the key is set to "1000".
            // An equal or null default leaves the result empty for this key.
            properties.setProperty("serviceNow.number.of.records", String.valueOf(defaultBatchSize));
        }

        return properties;
    }

    private Integer getDefaultRecordsBatchSize(ApiType newApiType, ConfigProperties propsDb) {

        // This switch expression has no default, so it compiles only if these three cases cover
        // every ApiType constant.
        Integer defaultBatchSize = switch (newApiType) {
            case REST     -> propsDb.getIntProperty("serviceNow.number.of.records.restDefault");
            case PERFORMANCE -> propsDb.getIntProperty("serviceNow.number.of.records.performanceDefault");
            case SOAP     -> propsDb.getIntProperty("serviceNow.number.of.records.soapDefault");
        };

        return defaultBatchSize;
    }

    private Properties prepareBatchSizePropsForAllMirrorDatabases(ApiType newApiType,
                                                                        ConfigProperties sharedProperties) {

        // Each database's properties are merged into the identity Properties, which the lambda
        // modifies in place; if two databases produce the same key, the later one wins. With no
        // databases, the result is empty.
        return mirrorDbService.findAll()
                .stream()
                .map(mirrorDbEntity -> prepareDefaultBatchSizeProps(mirrorDbEntity, newApiType, sharedProperties))
                .reduce(new Properties(), (dbProperties, currentDbProperties) -> {
                    dbProperties.putAll(currentDbProperties);
                    return dbProperties;
                });
    }

    /**
     * method update DB batchSizes props to be in line with apiType
     */
    public Properties prepareDefaultBatchSizeProps(MirrorDbEntity mirrorDbEntity,
                                                   ApiType newApiType,
                                                   ConfigProperties sharedProperties)  {

        // One default, chosen by the API type, applies to both the general and the read batch
        // size.
        Integer defaultDbBatchSize = getDefaultDbBatchSize(newApiType, sharedProperties);

        DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(
                mirrorDbEntity.getId(),
                mirrorDbEntity.getIsDefaultDatabase());

        dynamicDatabaseProperties.loadPropertiesByKeys(List.of(
                "mirror.database.batchSize",
                "mirror.database.batchSize.read",
                "mirror.database.batchSize.delete"
        ), configService);

        String dbBatchSizeValue = dynamicDatabaseProperties.getProperty("mirror.database.batchSize");
        // A missing stored value becomes null, which never equals a non-null default, so the
        // default is written. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        Integer dbBatchSize = dbBatchSizeValue != null ? Integer.valueOf(dbBatchSizeValue) : null;

        // update dbBatchSize to some number that is supported by the newApiType
        if (!Objects.equals(dbBatchSize, defaultDbBatchSize) && defaultDbBatchSize != null) {
            // For example, a stored 200 with a SOAP default of 100 becomes "100".
            dynamicDatabaseProperties.setProperty("mirror.database.batchSize", String.valueOf(defaultDbBatchSize));
        }

        String dbReadBatchSizeValue = dynamicDatabaseProperties.getProperty("mirror.database.batchSize.read");
        Integer dbReadBatchSize = dbReadBatchSizeValue != null ? Integer.valueOf(dbReadBatchSizeValue) : null;

        // update dbReadBatchSize to some number that is supported by the newApiType
        if (!Objects.equals(dbReadBatchSize, defaultDbBatchSize) && defaultDbBatchSize != null) {
            dynamicDatabaseProperties.setProperty("mirror.database.batchSize.read", String.valueOf(defaultDbBatchSize));
        }

        // The delete size does not depend on the API type; it comes only from the shared
        // "mirror.database.batchSize.delete" key.
        Integer defaultDbDeleteBatchSize = sharedProperties.getIntegerProperty("mirror.database.batchSize.delete");
        String dbDeleteBatchSizeValue = dynamicDatabaseProperties.getProperty("mirror.database.batchSize.delete");
        Integer dbDeleteBatchSize = dbDeleteBatchSizeValue != null ? Integer.valueOf(dbDeleteBatchSizeValue) : null;

        // update dbDeleteBatchSize to the shared default delete batch size
        if (!Objects.equals(dbDeleteBatchSize, defaultDbDeleteBatchSize) && defaultDbDeleteBatchSize != null) {
            dynamicDatabaseProperties.setProperty("mirror.database.batchSize.delete", String.valueOf(defaultDbDeleteBatchSize));
        }

        // Returns what the per-database object holds after the overrides above.
        return dynamicDatabaseProperties.getProperties();
    }

    private Integer getDefaultDbBatchSize(ApiType newApiType, ConfigProperties propsDb) {
        // If the key for the type is absent from the shared properties, size stays null, and
        // prepareDefaultBatchSizeProps then leaves the stored general and read sizes as they are.
        Integer size = null;
        switch (newApiType) {
            case SOAP: {
                if (propsDb.containsKey("mirror.database.batchSize.defaultSoap")) {
                    size = propsDb.getIntProperty("mirror.database.batchSize.defaultSoap");
                }
            }
            break;
            case PERFORMANCE: {
                if (propsDb.containsKey("mirror.database.batchSize.defaultPerformance")) {
                    size = propsDb.getIntProperty("mirror.database.batchSize.defaultPerformance");
                }
            }
            break;
            case REST: {
                if (propsDb.containsKey("mirror.database.batchSize.defaultRest")) {
                    size = propsDb.getIntProperty("mirror.database.batchSize.defaultRest");
                }
            }
            break;
        }
        return size;
    }


}
