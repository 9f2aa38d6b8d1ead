/*
 * Stands in for a configuration service that keeps nothing: every write and delete is ignored,
 * single-entry lookups return null, and all bulk loads return empty immutable lists or maps. A
 * caller such as ConfigUtils.wizardFinished therefore finds no stored keys and reports false.
 */
package com.lordeTia.service.config;

import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.dto.ConfigDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigServiceNoop implements ConfigService
{
    /**
     * Discards the key and value, so a later findPropertyByKey still returns null.
     */
    @Override
    public void createOrUpdateProperty(String key, String value)
    {

    }

    @Override
    public void createOrUpdatePropertiesUserDefined(Properties properties)
    {

    }

    @Override
    public void createOrUpdateProperties(Properties properties)
    {

    }

    @Override
    public void createOrUpdateDefaultPropertiesWithComments(Map<String, String> properties, Map<String, String> comments)
    {

    }

    @Override
    public ConfigEntity findById(Long id)
    {
        // Callers get null for every id, so they must handle a missing entity.
        return null;
    }

    @Override
    public List<ConfigDto> loadAllPropertiesFromDatabaseHidePasswords()
    {
        // List.of() is immutable, so a caller that tries to add to the result gets
        // UnsupportedOperationException.
        return List.of();
    }

    @Override
    public Map<String, String> loadPropertiesFromDatabaseAsMap()
    {
        return Map.of();
    }

    @Override
    public Map<String, String> loadKeyValueMapByPrefix(String prefix)
    {
        return Map.of();
    }

    @Override
    public List<ConfigDto> loadByKeys(Collection<String> keys)
    {
        return List.of();
    }

    @Override
    public Map<String, String> loadByKeysAsMap(Collection<String> keys)
    {
        return Map.of();
    }

    @Override
    public List<ConfigEntity> loadEntitiesByKeys(Collection<String> keys)
    {
        return List.of();
    }

    @Override
    public Map<String, ConfigEntity> loadEntitiesAsMapByKey(Collection<String> keys)
    {
        return Map.of();
    }

    @Override
    public List<ConfigEntity> loadEntitiesByKeyPrefixes(Collection<String> keyPrefixes)
    {
        return List.of();
    }

    @Override
    public ConfigProperties loadPropertiesByKey(Collection<String> keys)
    {
        // Returns null, not an empty ConfigProperties, unlike the bulk loaders above, which return
        // empty collections.
        return null;
    }

    @Override
    public ConfigEntity findPropertyByKey(String key)
    {
        return null;
    }

    @Override
    public void delete(Collection<ConfigEntity> configEntities)
    {

    }
}
