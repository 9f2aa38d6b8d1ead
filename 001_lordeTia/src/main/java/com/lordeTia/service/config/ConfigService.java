package com.lordeTia.service.config;

import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.dto.ConfigDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.security.access.prepost.PreAuthorize;

public interface ConfigService {

    /**
     *
     * @param key must not be null
     * @param value must not be null
     */
    void createOrUpdateProperty(String key, String value);

    /**
     * Values of keys that are encoded fields of any Mirror DB are stored encrypted.
     */
    void createOrUpdatePropertiesUserDefined(Properties properties);

    /**
     * Any one of these roles is enough.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SERVICE_NOW_MANAGE')"
            +" or hasRole('ROLE_PERMISSION_DATABASE_MANAGE')"
            +" or hasRole('ROLE_PERMISSION_CACHE_MANAGE')"
            +" or hasRole('ROLE_PERMISSION_LICENSE_MANAGE')"
            +" or hasRole('ROLE_PERMISSION_SMTP_MANAGE')"
            +" or hasRole('ROLE_PERMISSION_USER_MANAGE')"
            +" or hasRole('ROLE_PERMISSION_ABOUT_CONFIG')")
    void createOrUpdateProperties(Properties properties);

    /**
     * Keys not yet stored are created as not user-defined. Each comment is looked up by the same
     * key as its property.
     */
    void createOrUpdateDefaultPropertiesWithComments(Map<String, String> properties, Map<String, String> comments);

    @PreAuthorize("hasRole('ROLE_PERMISSION_ABOUT_CONFIG')")
    ConfigEntity findById(Long id);

    /**
     * Values of encoded fields come back masked.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_ABOUT_CONFIG')")
    List<ConfigDto> loadAllPropertiesFromDatabaseHidePasswords();

    @PreAuthorize("hasRole('ROLE_PERMISSION_ABOUT_CONFIG')")
    Map<String, String> loadPropertiesFromDatabaseAsMap();

    Map<String, String> loadKeyValueMapByPrefix(String prefix);

    List<ConfigDto> loadByKeys(Collection<String> keys);

    Map<String, String> loadByKeysAsMap(Collection<String> keys);

    List<ConfigEntity> loadEntitiesByKeys(Collection<String> keys);

    Map<String, ConfigEntity> loadEntitiesAsMapByKey(Collection<String> keys);


    List<ConfigEntity> loadEntitiesByKeyPrefixes(Collection<String> keyPrefixes);

    /**
     *
     * @param keys return config properties for provided keys
     * @return a new instance of {@link ConfigProperties}. Note that this method creates a new instance
     * which means that operations on returned ConfigProperties do not affect values in DB
     */
    ConfigProperties loadPropertiesByKey(Collection<String> keys);

    ConfigEntity findPropertyByKey(String key);

    void delete(Collection<ConfigEntity> propsToDelete);
}
