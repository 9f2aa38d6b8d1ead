/*
 * Wraps a java.util.Properties object and scopes keys to one database: for the default database
 * keys are used as given, otherwise a dot and the database id are appended. The single-key getters
 * and setters route through composePropertyKey, so callers pass plain keys, while
 * getPropertiesAsMap and getComments expose the stored, already suffixed keys.
 * loadPropertiesByKeys replaces the whole Properties object with what ConfigService returns for
 * the suffixed keys.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.util.StringUtilsExtension;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicDatabaseProperties {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final Long databaseId;
    private final boolean isDefaultDatabase;
    /**
     * Not final: loadPropertiesByKeys and setProperties replace it, so an object obtained earlier
     * from getProperties stops reflecting this instance.
     */
    private Properties properties;

    /**
     * Starts with an empty Properties; the parameter named instanceId becomes databaseId.
     */
    public DynamicDatabaseProperties(Long instanceId, boolean isDefaultDatabase) {
        this(new Properties(), instanceId, isDefaultDatabase);
    }

    public DynamicDatabaseProperties(Properties properties, Long databaseId, boolean isDefaultDatabase) {
        this.databaseId = databaseId;
        this.isDefaultDatabase = isDefaultDatabase;
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * A null value removes the suffixed key rather than storing it, since Properties rejects null
     * values; either branch returns the previous value or null.
     */
    public Object setProperty(String key, String value) {
        if (value == null) {
            return properties.remove(composePropertyKey(key));
        }

        return properties.setProperty(composePropertyKey(key), value);
    }

    public Object setBooleanProperty(String key, boolean value) {
        return setProperty(key, Boolean.toString(value));
    }

    public String getProperty(String key) {
        return properties.getProperty(composePropertyKey(key));
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(composePropertyKey(key), defaultValue);
    }

    /**
     * Throws NumberFormatException when the key is missing or not an integer, because parseInt
     * rejects null and non-numeric text.
     */
    public int getIntegerProperty(String key) {
        return Integer.parseInt(getProperty(key));
    }

    /**
     * Missing or empty values fall back to defaultValue; a non-numeric value still throws
     * NumberFormatException.
     */
    public int getIntegerProperty(String key, int defaultValue) {
        String property = getProperty(key);

        return property != null && !property.isEmpty()
            ? Integer.parseInt(property)
            : defaultValue;
    }

    /**
     * A missing key yields false because Boolean.parseBoolean(null) is false; any text other than
     * true, ignoring case, also gives false.
     */
    public boolean getBooleanProperty(String key) {
        return Boolean.parseBoolean(getProperty(key));
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String property = getProperty(key);

        return property != null && !property.isEmpty()
            ? Boolean.parseBoolean(property)
            : defaultValue;
    }

    public Map<String, String> getPropertiesAsMap() {
        return properties
            .entrySet()
            .stream()
            .collect(Collectors.toMap(property -> property.getKey().toString(), property -> property.getValue().toString()));
    }

    public Map<String, String> getComments(ConfigService configService) {
        return properties
            .stringPropertyNames()
            .stream()
            .collect(Collectors.toMap(key -> key, key -> getCommentForKey(key, configService)));
    }

    public void loadPropertiesByKeys(List<String> propertyKeys, ConfigService configService) {
        properties = configService.loadPropertiesByKey(composePropertyKeys(propertyKeys));
    }

    public List<String> composePropertyKeys(List<String> keysToAppend) {
        return keysToAppend
            .stream()
            .map(this::composePropertyKey)
            .toList();
    }

    /**
     * Example: key db.url with databaseId 7 on a non-default database becomes db.url.7; a null
     * databaseId would give db.url.null.
     */
    public String composePropertyKey(String key) {
        if (isDefaultDatabase) {
            return key;
        }

        return key + "." + databaseId;
    }

    /**
     * A missing config entry is logged as a warning and produces an empty string, so getComments
     * gets a value for every key.
     */
    private String getCommentForKey(String key, ConfigService configService) {
        ConfigEntity property = configService.findPropertyByKey(ConfigEntity.getKeyWithoutNumericSuffix(key));

        if (property == null) {
            logger.warn("Property not found for key: {}", key);

            return "";
        }

        return StringUtilsExtension.getNonNullString(property.getComment());
    }
}
