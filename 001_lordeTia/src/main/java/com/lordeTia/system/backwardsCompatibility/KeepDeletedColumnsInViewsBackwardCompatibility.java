/*
 * ensure asks shouldReconfigureViewSyncs whether to act. If so, it loads every VIEW
 * synchronization and puts Option.ENABLED into each one's keep-deleted-columns option, all inside
 * one transaction. The guard checks in order that the wizard is finished, that serviceNow.api.type
 * exists and is REST or Performance, and that the global keepDeletedColumns property exists and is
 * false. The first failing check returns false, and a missing property is logged as a warning.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;
import com.lordeTia.ws.impl.ApiType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * For REST and Performance API installations where keeping deleted columns is not enabled globally,
 * this check enables the local option {@code keepDeletedColumns} for all existing view synchronizations.
 */
@Component
public class KeepDeletedColumnsInViewsBackwardCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String IS_FINISHED_PROPERTY_KEY = "lordeTia.backwardCompatibility.viewsKeepDeletedColumns.finished";

    private final ConfigService configService;
    private final SynchronizationDao syncDao;

    @Autowired
    public KeepDeletedColumnsInViewsBackwardCompatibility(ConfigService configService,
                                                          SynchronizationDao syncDao) {
        this.configService = configService;
        this.syncDao = syncDao;
    }

    @Override
    @Transactional
    public void ensure() {
        logger.info("Started.");
        // When no view synchronizations exist, nothing is changed and only the start and finish
        // messages are logged.
        if (shouldReconfigureViewSyncs()) {
            syncDao.findByType(SnowEntityDefinitionType.VIEW)
                .forEach(sync -> {
                    logger.info(
                        "Enabling 'Auto Schema Update - Keep Deleted Columns' for a view sync id={}, name={}",
                        sync.getId(),
                        sync.getName()
                    );
                    // The option is changed on the loaded entity's options with no explicit save,
                    // inside the transaction opened for ensure.
                    sync.getOptions().putAutoSchemaUpdateKeepDeletedColumns(Option.ENABLED);
                });
        }
        logger.info("Finished.");
    }

    /**
     * Returns true only when every check below passes; any missing property makes it return false,
     * so nothing is reconfigured.
     */
    private boolean shouldReconfigureViewSyncs() {
        if (!ConfigUtils.wizardFinished(configService)) {
            logger.info("Nothing to do. This is a clean installation.");
            return false;
        }

        ConfigEntity apiTypeConfig = configService.findPropertyByKey("serviceNow.api.type");
        if (apiTypeConfig == null) {
            logger.warn("Failed to find property '{}'", "serviceNow.api.type");
            return false;
        }

        if (!ApiType.isRestOrPerformance(apiTypeConfig.getValue())) {
            logger.info("Nothing to do. Only REST and Performance API are affected.");
            return false;
        }

        ConfigEntity globalConfig = configService.findPropertyByKey("lordeTia.replication.autoSchemaUpdate.keepDeletedColumns");
        if (globalConfig == null) {
            logger.warn("Failed to find property '{}'", "lordeTia.replication.autoSchemaUpdate.keepDeletedColumns");
            return false;
        }

        // When the global setting already keeps deleted columns, turning on the local option would
        // add nothing.
        if (globalConfig.getBooleanValue()) {
            logger.info("LordeTia is globally configured to keep deleted columns. Nothing to do.");
            return false;
        }

        return true;
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return IS_FINISHED_PROPERTY_KEY;
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }
}
