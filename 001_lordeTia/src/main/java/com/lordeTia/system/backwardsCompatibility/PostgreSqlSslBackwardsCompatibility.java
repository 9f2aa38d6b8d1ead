/*
 * When the stored 'mirror.db.type' matches PostgreSQL, parses the 'mirror.postgres.jdbc.url.param'
 * value with PostgreSqlJdbcParams and stores the name of its encryption setting in
 * 'mirror.jdbc.encryption'. Every exit path goes through finish, which logs any given messages
 * followed by 'Finished.'. The step declares the BEFORE_PROPERTIES_LOADED execution point.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.jdbc.driver.postgesql.PostgreSqlJdbcParams;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * When the mirror database is PostgreSQL, sets the 'mirror.jdbc.encryption' app property
 * from the encryption given in the "mirror.postgres.jdbc.url.param" property.
 */
@Component
public class PostgreSqlSslBackwardsCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public static final String IS_FINISHED_PROPERTY_KEY = "lordeTia.backwardCompatibility.postgresqlSsl.finished";

    private final ConfigService configService;

    @Autowired
    public PostgreSqlSslBackwardsCompatibility(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    @Transactional
    public void ensure() {
        logger.info("Started.");

        // If mirror db is not PostgreSQL, then skip
        ConfigEntity mirrorDbTypeConfig = configService.findPropertyByKey("mirror.db.type");
        // A missing type property is handled like a non-PostgreSQL type: the method returns
        // without writing anything.
        if (mirrorDbTypeConfig == null || !DatabaseType.POSTGRES.matches(mirrorDbTypeConfig.getValue())) {
            finish("Not running PostgreSQL backward compatibility layer: mirror database is not PostgreSQL.");
            return;
        }


        // find property "mirror.postgres.jdbc.url.param"
        ConfigEntity mirrorParamsConfig = configService.findPropertyByKey("mirror.postgres.jdbc.url.param");
        // Without the parameter property there is nothing to derive the encryption from, so no
        // value is written.
        if (mirrorParamsConfig == null) {
            finish("Failed to find property 'mirror.postgres.jdbc.url.param'");
            return;
        }

        PostgreSqlJdbcParams params = new PostgreSqlJdbcParams(mirrorParamsConfig.getValue());
        // The enum constant's name() is stored, so the property holds the constant's name as text.
        String encryptionToSetStr = params.getEncryption().name();

        logger.info("Setting '{}' to {}", "mirror.jdbc.encryption", encryptionToSetStr);
        configService.createOrUpdateProperty("mirror.jdbc.encryption", encryptionToSetStr);

        finish();
    }

    /**
     * The varargs parameter lets callers pass no messages at all, and the null check covers an
     * explicit null array.
     */
    private void finish(String... logMessages) {
        if (logMessages != null) {
            for (String logMessage : logMessages) {
                logger.info(logMessage);
            }
        }

        logger.info("Finished.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return IS_FINISHED_PROPERTY_KEY;
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.BEFORE_PROPERTIES_LOADED;
    }
}
