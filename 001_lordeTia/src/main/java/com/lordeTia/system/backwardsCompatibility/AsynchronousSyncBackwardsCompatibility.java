/*
 * Startup task that pins several connection and thread settings to fixed or current values while
 * they still hold defaults, keeping the old defaults as the log text says. It runs synchronously
 * in one transaction once properties are loaded from the database. It does so only when the setup
 * wizard has finished.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("asynchronousSyncBackwardsCompatibility")
public class AsynchronousSyncBackwardsCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ConfigService configService;

    @Override
    @Transactional
    public void ensure() {
        logger.info("Ensuring backwards compatibility: Keeping old default values.");

        if (ConfigUtils.wizardFinished(configService)) {
            updatePropertyIfDefault("serviceNow.httpMessageSender.maxNodeCount", "1");
            updatePropertyIfDefault("serviceNow.httpMessageSender.maxSessionsPerNode", "3");

            // The thread count is read once, before its own update, so the same value seeds the
            // quartz thread count, the async worker pool size and the maximum connection count.
            // Writing it back to its own key turns the current default into an explicit value.
            ConfigEntity threadCountProperty = configService.findPropertyByKey("lordeTia.quartz.threadCount");
            updatePropertyIfDefault("lordeTia.quartz.threadCount", threadCountProperty.getValue());
            updatePropertyIfDefault("serviceNow.asyncWorker.threadPool.size", threadCountProperty.getValue());
            updatePropertyIfDefault("serviceNow.httpMessageSender.max.connections", threadCountProperty.getValue());
        }

        logger.info("Backwards compatibility ensured.");
    }

    private void updatePropertyIfDefault(String key, String value) {
        ConfigEntity configEntity = configService.findPropertyByKey(key);
        // Only properties still flagged as default are written, so any value already set by
        // someone else is kept.
        if (configEntity.isDefaultValue()) {
            configService.createOrUpdateProperty(key, value);
            logger.info("Keeping '{}' set to its old default value '{}'.", key, value);
        }
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.asyncSynchronization.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }

    @Override
    public int getOrder() {
        return 0;
    }

}
