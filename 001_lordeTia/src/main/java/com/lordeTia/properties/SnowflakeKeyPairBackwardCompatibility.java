/*
 * Moves Snowflake key-pair settings for each database endpoint out of the JDBC URL parameter
 * string and into their own configuration properties. ensure walks every mirror DB from
 * MirrorDbService and skips non-database endpoints and DBs whose stored type is not Snowflake. It
 * parses the remaining DBs' parameter strings with SnowflakeJdbcParams. When a key-pair value is
 * found, the file and password are pulled out, the parameter string is rewritten without them, and
 * the authentication choice is set to KEY_PAIR. All of this is saved through ConfigService in the
 * transaction opened by ensure, after properties are loaded.
 */
package com.lordeTia.properties;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeAuthenticationChoice;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeJdbcParams;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class SnowflakeKeyPairBackwardCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ConfigService configService;
    private final MirrorDbService mirrorDbService;

    public SnowflakeKeyPairBackwardCompatibility(ConfigService configService,
                                                 MirrorDbService mirrorDbService) {
        this.configService = configService;
        this.mirrorDbService = mirrorDbService;
    }

    @Override
    @Transactional
    public void ensure() {
        logger.info("Ensuring backwards compatibility of Snowflake Key-Pair authentication.");

        mirrorDbService.findAll().forEach(mirrorDb -> {
            if (mirrorDb.getType() != EndpointType.DATABASE) {
                logger.info("Ignoring file system (id={}, name={}). It is not a DB.", mirrorDb.getId(), mirrorDb.getName());
                return;
            }

            // Properties are scoped per DB by its id and default flag; only the type and the URL
            // parameter string are loaded, since those two decide whether this DB is migrated.
            DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(mirrorDb.getId(), mirrorDb.getIsDefaultDatabase());
            dynamicDatabaseProperties.loadPropertiesByKeys(List.of(
                    "mirror.db.type",
                    "mirror.snowflake.jdbc.url.param"
            ), configService);

            if (!DatabaseType.SNOWFLAKE.matches(dynamicDatabaseProperties.getProperty("mirror.db.type"))) {
                logger.info("Ignoring DB (id={}, name={}). It is not Snowflake.", mirrorDb.getId(), mirrorDb.getName());
                return;
            }

            SnowflakeJdbcParams params = new SnowflakeJdbcParams(dynamicDatabaseProperties.getProperty("mirror.snowflake.jdbc.url.param"));
            // A DB is migrated when either key-pair value is present, and skipped only when both
            // are missing, so a parameter string holding just a key file is still moved.
            if (!params.containsPrivateKeyFile() && !params.containsPrivateKeyPassword()) {
                logger.info("Ignoring DB (id={}, name={}). Property '{}' does not contain key-pair configuration.", mirrorDb.getId(), mirrorDb.getName(), "mirror.snowflake.jdbc.url.param");
                return;
            }

            // Both values are read before removePrivateKeyParams strips them, because
            // params.toString() is what gets written back below and would no longer carry them.
            String privateKeyFile = params.getPrivateKeyFile();
            String privateKeyPassword = params.getPrivateKeyPassword();
            params.removePrivateKeyParams();

            logger.info("Changing configuration of DB (id={}, name={}) to stay backward compatible. Parameters were using key-pair configuration. Moving parameters from {} to {} and {}.",
                    mirrorDb.getId(),
                    mirrorDb.getName(),
                    "mirror.snowflake.jdbc.url.param",
                    "mirror.snowflake.privateKeyFile",
                    "mirror.snowflake.privateKeyFilePassword"
            );

            // The authentication choice is stored as the enum constant's name, KEY_PAIR.
            dynamicDatabaseProperties.setProperty("mirror.snowflake.authenticationChoice", SnowflakeAuthenticationChoice.KEY_PAIR.name());
            dynamicDatabaseProperties.setProperty("mirror.snowflake.jdbc.url.param", params.toString());
            dynamicDatabaseProperties.setProperty("mirror.snowflake.privateKeyFile", privateKeyFile);
            dynamicDatabaseProperties.setProperty("mirror.snowflake.privateKeyFilePassword", privateKeyPassword);

            // Writes the whole loaded and modified property set for this DB as user-defined values
            // in one call.
            configService.createOrUpdatePropertiesUserDefined(dynamicDatabaseProperties.getProperties());
            logger.info("Updated configuration of DB (id={}, name={}).", mirrorDb.getId(), mirrorDb.getName());
        });

        logger.info("Backwards compatibility ensured.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.snowflake.keyPair.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }
}
