/*
 * After the wizard has finished, collects the ids of every mirror db whose endpoint type is
 * FILE_SYSTEM and passes that list to SynchronizationDao.switchDbAndFs in a single call. The
 * @Transactional ensure method covers both the load and the dao call, and the step declares the
 * AFTER_PROPERTIES_LOADED execution point.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Collects all mirror dbs that point to the file system and lets the synchronization dao
 * switch database and file system for them.
 */
public class MirrorDbSwitchDbWithFsBackwardsCompatibility implements BackwardsCompatibility {

    /**
     * This is the key returned by getIsFinishedPropertyKey, and being public it can also be
     * referenced outside this class.
     */
    public static final String IS_FINISHED_PROPERTY_KEY = "lordeTia.backwardCompatibility.switchDbAndFs.finished";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ConfigService configService;
    private final MirrorDbDao mirrorDbDao;
    private final SynchronizationDao syncDao;

    public MirrorDbSwitchDbWithFsBackwardsCompatibility(ConfigService configService, MirrorDbDao mirrorDbDao, SynchronizationDao syncDao) {
        this.configService = configService;
        this.mirrorDbDao = mirrorDbDao;
        this.syncDao = syncDao;
    }

    @Override
    @Transactional
    public void ensure() {

        if (!ConfigUtils.wizardFinished(configService)) {
            logger.info("Not necessary to run - wizard has not been finished yet.");
            return;
        }

        // Find all mirror dbs that point to fs
        logger.info("Started.");

        // The filter runs in memory over all loaded mirror dbs. When none of them is a file
        // system, the list is empty and is still passed to switchDbAndFs.
        List<Long> mirrorDbIds = mirrorDbDao.loadAll().stream()
                .filter(it -> it.getType() == EndpointType.FILE_SYSTEM)
                .map(MirrorDbEntity::getId).toList();

        syncDao.switchDbAndFs(mirrorDbIds);

        logger.info("Finished.");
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
