/*
 * Returns a filtered excerpt of the log file of one activity run, read either from the start or
 * from the end of the file. Both methods find the file through FileLogLocator from the activity
 * id, its synchronization's id and its start date. They then call one shared ExcerptFileReader,
 * passing 1000.
 */
package com.lordeTia.web.synchronization.activity;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.mirror.logger.Filter;
import com.lordeTia.service.mirror.logger.file.ExcerptFileReader;
import com.lordeTia.service.mirror.logger.file.FileLogLocator;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogFileExcerptProvider {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final FileLogLocator fileLogLocator;
    private final ExcerptFileReader excerptFileReader;

    public LogFileExcerptProvider(FileLogLocator fileLogLocator) {
        // The reader is created here rather than injected, and both methods use this one instance.
        excerptFileReader = new ExcerptFileReader();
        this.fileLogLocator = fileLogLocator;
    }

    public String getExcerpt(ActivityLogEntity activityLogEntity, Filter filter) {

        String fileLocation = fileLogLocator.getFileLocation(
                activityLogEntity.getEntityId(),
                activityLogEntity.getSynchronization().getEntityId(),
                activityLogEntity.getStartDate());

        // Reading failures, such as a missing file, are logged at info level and become an empty
        // string. Errors from getFileLocation above the try still propagate.
        try {
            return excerptFileReader.getExcerpt(new File(fileLocation), filter, 1000);
        } catch (Exception e) {
            logger.info("Failed to get an excerpt from activity log.", e);
            return "";
        }
    }

    /**
     * Works like getExcerpt but reads through getExcerptFromEndOfFile, with the same path lookup
     * and the same empty-string fallback.
     */
    public String getExcerptFromEndOfFile(ActivityLogEntity activityLogEntity, Filter filter) {

        String fileLocation = fileLogLocator.getFileLocation(
                activityLogEntity.getEntityId(),
                activityLogEntity.getSynchronization().getEntityId(),
                activityLogEntity.getStartDate());

        try {
            return excerptFileReader.getExcerptFromEndOfFile(new File(fileLocation), filter, 1000);
        } catch (Exception e) {
            logger.info("Failed to get an excerpt from activity log.", e);
            return "";
        }
    }

}
