/*
 * Copies the built-in database's connection settings from the configuration service into a
 * DynamicDatabaseProperties under mirror.* names. setup fetches all four needed keys in one
 * loadPropertiesByKey call and maps each onto its mirror.* counterpart. The stored password is
 * decrypted through PasswordEncryptor before it is passed on. Schema, account and database are
 * filled with empty strings rather than config values.
 */
package com.lordeTia.database.embedded;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EmbeddedDatabaseProperties {
    private final PasswordEncryptor passwordEncryptor;
    private final ConfigService configService;

    public EmbeddedDatabaseProperties(
            PasswordEncryptor passwordEncryptor,
            ConfigService configService
    ) {
        this.passwordEncryptor = passwordEncryptor;
        this.configService = configService;
    }

    public void setup(DynamicDatabaseProperties dynamicDatabaseProperties) {
        ConfigProperties configProperties = configService.loadPropertiesByKey(List.of(
                "lordeTia.builtindb.config.db.type",
                "lordeTia.builtindb.mirror.jdbc.url",
                "lordeTia.builtindb.mirror.jdbc.username",
                "lordeTia.builtindb.mirror.jdbc.password"
        ));

        dynamicDatabaseProperties.setProperty("mirror.db.type", configProperties.getProperty("lordeTia.builtindb.config.db.type"));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.url", configProperties.getProperty("lordeTia.builtindb.mirror.jdbc.url"));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.username", configProperties.getProperty("lordeTia.builtindb.mirror.jdbc.username"));
        // decrypt receives the stored value together with the config key it was read from.
        dynamicDatabaseProperties.setProperty("mirror.jdbc.password", passwordEncryptor.decrypt(configProperties.getProperty("lordeTia.builtindb.mirror.jdbc.password"), "lordeTia.builtindb.mirror.jdbc.password"));
        // These three are written as empty strings, so the properties exist but carry no value.
        dynamicDatabaseProperties.setProperty("mirror.jdbc.schema", "");
        dynamicDatabaseProperties.setProperty("mirror.jdbc.account", "");
        dynamicDatabaseProperties.setProperty("mirror.jdbc.database", "");
    }
}
