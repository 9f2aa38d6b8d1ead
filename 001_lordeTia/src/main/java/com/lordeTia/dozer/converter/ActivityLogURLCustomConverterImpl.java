/*
 * Gives the location of an activity log's output. When the serviceNow.sncPlugin.showLogPath
 * property is true (the default is false), it returns the file location from FileLogLocator for
 * the log id, synchronization id and start date. Otherwise it builds a web path from the base URL.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.mirror.logger.file.FileLogLocator;
import com.lordeTia.util.context.BaseUrlProvider;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ActivityLogURLCustomConverterImpl implements ActivityLogURLCustomConverter {

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Value("${serviceNow.sncPlugin.showLogPath:false}")
    private boolean showLogPath;

    @Autowired
    private FileLogLocator fileLogLocator;

    @Override
    public String convert(ActivityLogEntity activityLogEntity, String url) {

        if (activityLogEntity == null) {
            return null;
        }

        if (showLogPath) {
            Long synchronizationId = activityLogEntity.getSynchronization().getEntityId();
            Date activityLogCreationDate = activityLogEntity.getStartDate();
            Long activityLogId = activityLogEntity.getEntityId();
            return fileLogLocator.getFileLocation(activityLogId, synchronizationId, activityLogCreationDate);
        }

        // Example: with synchronization id 7 and log id 12, the result is the base URL followed by
        // /synchronization/7/history/12/log. The log must belong to a synchronization, because
        // getSynchronization is dereferenced directly.
        Long synId = activityLogEntity.getSynchronization().getEntityId();
        return baseUrlProvider.getValue() + "/synchronization/"
                + synId
                + "/history/"
                + activityLogEntity.getEntityId()
                + "/log";
    }

}
