/*
 * Skips clean installations. Otherwise it walks every mirror database connection and stops at the
 * first one whose mirror.db.type matches an entry of DatabaseType.USES_COPY_INTO. Only then does
 * it write "false" to the emptyValuesAsNull property within ensure's transaction. When no
 * connection matches, no property is written.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * If a Synapse, Fabric Warehouse or Redshift connection exists, sets
 * {@code lordeTia.replication.intermediaryFile.emptyValuesAsNull} to false so that empty values are still stored
 * as empty strings.
 */
public class EmptyValuesAsNullBackwardsCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ConfigService configService;
    private final MirrorDbDao mirrorDbDao;

    public EmptyValuesAsNullBackwardsCompatibility(ConfigService configService, MirrorDbDao mirrorDbDao) {
        this.configService = configService;
        this.mirrorDbDao = mirrorDbDao;
    }

    @Override
    @Transactional
    public void ensure() {
        if (!ConfigUtils.wizardFinished(configService)) {
            logger.info("Not running {} because this is a clean installation.", this.getClass().getSimpleName());
            return;
        }

        if (!hasDatabaseUsingCopyInto()) {
            logger.info("No Synapse, Fabric Warehouse or Redshift connection found. Nothing to do.");
            return;
        }

        logger.info(
            "Synapse, Fabric Warehouse or Redshift connection found. Setting '{}' to false so that empty values are still stored as empty strings.",
            "lordeTia.replication.intermediaryFile.emptyValuesAsNull"
        );
        // The value is stored as the string "false". The call is named to create the property when
        // it is absent and to overwrite it otherwise.
        configService.createOrUpdateProperty("lordeTia.replication.intermediaryFile.emptyValuesAsNull", Boolean.FALSE.toString());
    }

    /**
     * Returns false when loadAll returns no connections. The first matching connection returns
     * true, and later connections are not examined.
     */
    private boolean hasDatabaseUsingCopyInto() {
        for (MirrorDbEntity mirrorDbEntity : mirrorDbDao.loadAll()) {
            // Each connection's settings are addressed by its id and default-database flag.
            DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(
                mirrorDbEntity.getId(),
                mirrorDbEntity.getIsDefaultDatabase()
            );
            // Only the single type key is loaded for each connection.
            dynamicDatabaseProperties.loadPropertiesByKeys(List.of("mirror.db.type"), configService);

            // A missing type yields "" rather than null, so matches always receives a non-null
            // string.
            String mirrorDbType = dynamicDatabaseProperties.getProperty("mirror.db.type", "");
            if (DatabaseType.USES_COPY_INTO.stream().anyMatch(it -> it.matches(mirrorDbType))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.emptyValuesAsNull.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }
}
