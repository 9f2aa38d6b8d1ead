/*
 * On an installation whose wizard has finished, reads the stored 'mirror.db.type' and
 * 'mirror.jdbc.url' properties, resolves them to a DatabaseDriver, and uses that driver's own JDBC
 * URL parser to extract the database name, which it writes to 'mirror.jdbc.database'. A driver
 * that cannot be resolved, an H2 URL or a URL with no database name is only logged, and the
 * property is left untouched. The step declares the BEFORE_PROPERTIES_LOADED execution point.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fills the 'mirror.jdbc.database' app property with the database name taken from the mirror JDBC URL,
 * e.g. when postgres (database name 'mirror') is used, 'mirror' is stored to 'mirror.jdbc.database' app property.
 */
public class MirrorDatabaseNameBackwardsCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ConfigService configService;

    @Autowired
    public MirrorDatabaseNameBackwardsCompatibility(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    public void ensure() {

        // When wizardFinished is false, the method returns before any property is read or written.
        if (!ConfigUtils.wizardFinished(configService)) {
            logger.info("Not running {} because this is a clean installation.", this.getClass().getSimpleName());
            return;
        }

        logger.info("Ensuring backward compatibility - filling in '{}' property", "mirror.jdbc.database");

        ConfigEntity mirrorDbTypeConfigEntity = configService.findPropertyByKey("mirror.db.type");
        ConfigEntity jdbcUrlConfigEntity = configService.findPropertyByKey("mirror.jdbc.url");

        // A failed resolution arrives as an empty Optional rather than an exception, so the three
        // branches below cover every outcome.
        Optional<DatabaseDriver> databaseDriverOptional = parseDatabaseDriver(mirrorDbTypeConfigEntity, jdbcUrlConfigEntity);

        if (databaseDriverOptional.isEmpty()) {
            logger.info("Not setting '{}' because JDBC URL does not contain known database server.", "mirror.jdbc.database");
        }
        else if (databaseDriverOptional.get().getDatabaseType() == DatabaseType.H2) {
            // H2 is excluded even though a driver was resolved, so the property stays unset for H2
            // URLs.
            logger.info("Not setting '{}' because JDBC URL is H2 database.", "mirror.jdbc.database");
        }
        else {
            DatabaseDriver databaseDriver = databaseDriverOptional.get();
            // jdbcUrlConfigEntity cannot be null here, because a null entity would have thrown
            // inside parseDatabaseDriver and taken the empty branch.
            DatabaseConnectionInfo dbInfo = databaseDriver.getJdbcUrlParser().parse(databaseDriver, jdbcUrlConfigEntity.getValue());
            // A null name and an empty name both count as absent.
            if (dbInfo.getDatabase() == null || "".equals(dbInfo.getDatabase())) {
                logger.info("Not setting '{}' because JDBC URL does not contain any database name.", "mirror.jdbc.database");
            }
            else {
                logger.info("Setting '{}' to '{}'.", "mirror.jdbc.database", dbInfo.getDatabase());

                // The property is created or updated, so an earlier value is replaced by the name
                // parsed from the URL.
                configService.createOrUpdateProperty("mirror.jdbc.database", dbInfo.getDatabase());
            }
        }

        logger.info("Ensured backward compatibility.");
    }

    /**
     * Any exception from DatabaseDriver.from is swallowed and mapped to Optional.empty(),
     * including a NullPointerException when either config entity is missing, so the caller cannot
     * tell an unknown type from a missing property.
     */
    private Optional<DatabaseDriver> parseDatabaseDriver(ConfigEntity mirrorDbTypeConfigEntity, ConfigEntity jdbcUrlConfigEntity) {
        try {
            return Optional.of(DatabaseDriver.from(mirrorDbTypeConfigEntity.getValue(), jdbcUrlConfigEntity.getValue()));
        }
        catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.mirrorJdbcDatabase.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.BEFORE_PROPERTIES_LOADED;
    }
}
