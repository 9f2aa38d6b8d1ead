/*
 * Upgrade step that rewrites the stored MySQL JDBC URL parameter string with
 * MariaDbDriverMigration.tweakParams, inside one transaction. If the key is not stored, it logs
 * and returns without changing anything. It declares BEFORE_PROPERTIES_LOADED as its execution
 * point.
 */
package com.lordeTia.properties;

import com.google.common.collect.ImmutableList;
import com.lordeTia.database.jdbc.driver.mariadb.MariaDbDriverMigration;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class MariaDbDriverBackwardCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The only configuration key this step reads or changes.
     */
    private static final String MIRROR_DB_PARAMS_KEY = "mirror.mysql.jdbc.url.param";

    private final ConfigService configService;

    @Autowired
    public MariaDbDriverBackwardCompatibility(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    @Transactional
    public void ensure() {
        logger.info("Ensuring backwards compatibility after migrating from MySQL driver to MariaDB driver.");

        MariaDbDriverMigration mariaDbDriverMigration = new MariaDbDriverMigration();

        // Loads just this one key; a missing key yields no map entry, which the null check below
        // handles.
        Map<String, ConfigEntity> configEntities = configService.loadEntitiesAsMapByKey(ImmutableList.of(MIRROR_DB_PARAMS_KEY));

        ConfigEntity mirrorDbParamsConfigEntity = configEntities.get(MIRROR_DB_PARAMS_KEY);
        if (mirrorDbParamsConfigEntity == null){
            logger.info("Property '{}' does not exist. Nothing to do.", MIRROR_DB_PARAMS_KEY);
            return;
        }

        // The stored value is replaced by whatever tweakParams returns for it; the default flag is
        // left as it was, and no explicit persist call is made.
        mirrorDbParamsConfigEntity.setValue(
                mariaDbDriverMigration.tweakParams(
                        mirrorDbParamsConfigEntity.getValue()
                )
        );

        logger.info("Backwards compatibility ensured.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.mariaDbDriver.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.BEFORE_PROPERTIES_LOADED;
    }
}
