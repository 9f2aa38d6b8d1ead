/*
 * A backwards-compatibility step that copies the batch size setting into the read batch size
 * setting when the two differ. It does nothing when ConfigUtils.wizardFinished reports false.
 */
package com.lordeTia.properties;

import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class DbReadBatchSizeBackwardCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private ConfigService configService;

    @Override
    @Transactional
    public void ensure() {
        if (!ConfigUtils.wizardFinished(configService)) {
            logger.info("Not running {} because this is a clean installation.", this.getClass().getSimpleName());
            return;
        }
        final ConfigEntity dbBatchSizeConfig = configService.findPropertyByKey("mirror.database.batchSize");
        final ConfigEntity dbReadBatchSizeConfig = configService.findPropertyByKey("mirror.database.batchSize.read");
        // Objects.equals handles null values, and equal values leave everything unchanged. For
        // example, batchSize 500 and read 1000 make read 500, and read also takes batchSize's
        // default flag.
        if (!Objects.equals(dbBatchSizeConfig.getValue(), dbReadBatchSizeConfig.getValue())) {
            logger.info("Setting a value of a new property '{}' to '{}'.", "mirror.database.batchSize.read", dbBatchSizeConfig.getValue());
            dbReadBatchSizeConfig.setDefaultValue(dbBatchSizeConfig.isDefaultValue());
            dbReadBatchSizeConfig.setValue(dbBatchSizeConfig.getValue());
        }
        logger.info("Backwards compatibility ensured.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.dbReadBatchSize.enabled";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        // Matches the point passed to the second backwards-compatibility run in
        // BeforeInitContextLoader.
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }
}
