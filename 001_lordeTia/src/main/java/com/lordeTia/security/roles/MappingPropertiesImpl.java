/*
 * Reads role-mapping settings from stored configuration. Each LordeTia role known to RoleDao has a
 * property named prefix plus role name, whose value is the external role name. getMapping turns
 * those properties into a Mapping, optionally upper-casing the external names. getFallbackRoles
 * reads a comma-separated list from a separate property. Role names are loaded from RoleDao again
 * on each call.
 */
package com.lordeTia.security.roles;

import com.lordeTia.dao.identity.RoleDao;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.util.StringUtilsExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class MappingPropertiesImpl implements MappingProperties {

    private final RoleDao roleDao;
    private final ConfigService configService;
    private final String propertyKeyPrefix;
    private final String fallbackRolesProperty;
    /**
     * When true, external names read from the properties are upper-cased before they become
     * Mapping keys; for example, "admins" becomes "ADMINS".
     */
    private final boolean externalRoleIsUpperCase;

    @Autowired
    public MappingPropertiesImpl(RoleDao roleDao, ConfigService configService, String propertyKeyPrefix,
                                 String fallbackRolesProperty, boolean externalRoleIsUpperCase) {

        this.roleDao = roleDao;
        this.configService = configService;
        this.propertyKeyPrefix = propertyKeyPrefix;
        this.fallbackRolesProperty = fallbackRolesProperty;
        this.externalRoleIsUpperCase = externalRoleIsUpperCase;
    }


    @Override
    public String getPropertyPrefix() {
        return propertyKeyPrefix;
    }

    @Override
    @Transactional(readOnly = true)
    public Mapping getMapping() {
        // Only properties for roles currently known to RoleDao are read, so properties left over
        // for other roles are ignored.
        ConfigProperties configProperties = loadMappingPropertiesForAllRoles();
        Map<Mapping.ExternalName, Mapping.LordeTiaName> map = new HashMap<>();

        for (Map.Entry<Object, Object> entry : configProperties.entrySet()) {
            // Property values become external names, and keys with the prefix removed become
            // LordeTia names. With prefix "map.", key "map.Admin" and value "admins" give admins
            // → Admin. If two roles share an external name, only one entry survives.
            map.put(new Mapping.ExternalName(tweakExternalRoleName((String) entry.getValue())),
                    new Mapping.LordeTiaName(((String) entry.getKey()).replace(propertyKeyPrefix, "")));
        }
        return new Mapping(map);
    }

    private String tweakExternalRoleName(String externalRoleName) {
        if (externalRoleIsUpperCase) {
            // StringUtils.upperCase returns null for null, so an absent value passes through
            // unchanged.
            return StringUtils.upperCase(externalRoleName);
        }
        return externalRoleName;
    }

    private ConfigProperties loadMappingPropertiesForAllRoles() {
        // Keys are built the same way as in PropertyNameAndRoleMap. For example, prefix "map." and
        // role Admin give "map.Admin".
        List<String> allRolePropertyNames = roleDao.loadAllRoleNames()
                .stream()
                .map(it -> propertyKeyPrefix + it)
                .collect(Collectors.toList());

        return configService.loadPropertiesByKey(allRolePropertyNames);
    }

    @Override
    @Transactional(readOnly = true)
    public PropertyNameAndRoleMap loadAllLordeTiaRolesAndTheirPropertyNames() {
        return new PropertyNameAndRoleMap(propertyKeyPrefix, roleDao.loadAllRoleNames());
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<String> getFallbackRoles() {
        // The result is an empty list when no fallback property is configured, or when the entity
        // is missing or its value is null. Otherwise the value is split as CSV, e.g.
        // "Viewer,Reader".
        if (fallbackRolesProperty == null) {
            return new ArrayList<>(0);
        }
        ConfigEntity configEntity = configService.findPropertyByKey(fallbackRolesProperty);
        if (configEntity != null && configEntity.getValue() != null) {
            return StringUtilsExtension.csvAsList(configEntity.getValue());
        } else {
            return new ArrayList<>(0);
        }
    }
}
