/*
 * Seeds the configuration with one role-mapping property per LordeTia role and attaches an
 * explanatory comment to each, inside one transaction. Property names come from MappingProperties.
 * Values already stored are kept, and missing ones default to the role name itself.
 */
package com.lordeTia.security.roles;

import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.init.Initializer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class MappingInitializer implements Initializer {

    private static final String COMMENT_PATTERN = """
            This property represents a mapping from LordeTia role '%s' to external role (value of the property). \
            By default, LordeTia looks for the group which is named exactly the same as the role.""";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final MappingProperties mappingProperties;
    private final ConfigService configService;


    public MappingInitializer(MappingProperties mappingProperties, ConfigService configService) {
        this.mappingProperties = mappingProperties;
        this.configService = configService;
    }


    @Override
    @Transactional
    public void init() {
        logger.info("Initializing LordeTia Role to External Role mapping.");

        PropertyNameAndRoleMap propertyNameAndRoleMap = mappingProperties.loadAllLordeTiaRolesAndTheirPropertyNames();
        // The returned map is written to below, so it must be mutable.
        Map<String, String> configProperties = configService.loadByKeysAsMap(propertyNameAndRoleMap.getPropertyNames());

        Map<String, String> comments = new HashMap<>();
        for (String propertyName : propertyNameAndRoleMap.getPropertyNames()) {
            if (!configProperties.containsKey(propertyName)) {
                // The default value equals the role name. For example, prefix "map." and role
                // Admin give "map.Admin" = "Admin", so the external group is expected to share the
                // role's name.
                configProperties.put(propertyName, propertyNameAndRoleMap.getRoleName(propertyName));
            }
            // Every property gets its comment refreshed, including those whose value was already
            // stored.
            comments.put(propertyName, String.format(COMMENT_PATTERN, propertyNameAndRoleMap.getRoleName(propertyName)));
        }
        // The write is skipped when the map is empty, which after the loop can happen only if
        // there are no role properties.
        if (!configProperties.isEmpty()) {
            configService.createOrUpdateDefaultPropertiesWithComments(configProperties, comments);
        }
        logger.info("Finished.");
    }
}
