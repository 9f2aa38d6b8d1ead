/*
 * Sets up the parent of the mirror database context. It registers only the MirrorDbInfo component
 * from this package and builds DynamicDatabaseProperties from the whole environment plus that
 * endpoint's id and default flag.
 */
package com.lordeTia.mirrordb.config;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.util.spring.EnvironmentUtils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;

/**
 * Configuration for parent contexts of mirror-db spring context.
 */
@Configuration
@ComponentScan(basePackages = "com.lordeTia.mirrordb.config",
        useDefaultFilters = false,
        // only MirrorDbInfo is picked up from this package
        includeFilters = {@ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.lordeTia\\.mirrordb\\.config\\.MirrorDbInfo")})
public class MirrorDbParentContextConfiguration {

    // The regex filter must match the full class name, so sibling classes such as MirrorDbInfos
    // are not registered. The MirrorDbInfo parameter is that scanned component, bound from
    // mirrorDbContext properties.
    @Bean
    public DynamicDatabaseProperties dynamicDatabaseProperties(ApplicationContext applicationContext, MirrorDbInfo mirrorDbInfo) {
        return new DynamicDatabaseProperties(
                EnvironmentUtils.exportAllProperties(applicationContext.getEnvironment()),
                mirrorDbInfo.id(),
                mirrorDbInfo.isDefault());
    }
}
