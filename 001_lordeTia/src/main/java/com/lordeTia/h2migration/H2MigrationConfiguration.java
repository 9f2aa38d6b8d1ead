package com.lordeTia.h2migration;

import com.lordeTia.system.installation.InstallationId;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.core.env.Environment;

/**
 * Spring configuration for the H2 migration context. It scans two packages, imports an XML
 * database configuration, and exposes InputParams and its InstallationId as beans. The constructor
 * reads InputParams from the environment, where H2EnvironmentBackedPropertySource placed it, and
 * stops with H2MigrationException if the H2 file does not exist.
 */
@Configuration
@ComponentScan(basePackages = {"com.lordeTia.system.properties",
        "com.lordeTia.util.spring.transactions"})
@ImportResource("classpath:lordeTia-h2-migration-db-configuration.xml")
public class H2MigrationConfiguration {

    private final InputParams inputParams;

    @Autowired
    public H2MigrationConfiguration(Environment environment) {
        // getRequiredProperty throws when the key is absent. This configuration therefore works
        // only in a context built by H2MigrationApplicationContext.create.
        inputParams = environment.getRequiredProperty("inputParams", InputParams.class);
        checkPreconditions();
    }

    @Bean
    public InputParams inputParams() {
        return inputParams;
    }

    @Bean
    public InstallationId installationId() {
        return inputParams.getInstallationId();
    }

    // The error message includes the file's absolute path, so a relative path can be traced to
    // where it actually resolved.
    private void checkPreconditions() {
        final File file = inputParams.getH2DatabaseFile();
        H2MigrationException.assertTrue(
                file.exists(),
                "Cannot connect to H2 database. File not found: " + file.getAbsolutePath()
        );
    }

}
