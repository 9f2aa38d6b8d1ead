/*
 * Implements the logging service with no effect: init, finish and both logMessage forms do
 * nothing, the two content lookups return null, and the download name is an empty string. Callers
 * must therefore handle null content and an empty name.
 */
package com.lordeTia.service.mirror.logger;

import com.lordeTia.domain.activity.ActivityLogEntity;

import java.util.Optional;

public class MirrorLoggerServiceNoop implements MirrorLoggerService {

    @Override
    public void init(Long activityLogId, Long synchronizationId) {
    }

    @Override
    public void logMessage(String message, MirrorLogger.MessageType type) {
    }

    @Override
    public void finish(Long activityLogId, Long synchronizationId) {
    }

    @Override
    public LogContent getLogContent(ActivityLogEntity activityLog, Optional<Integer> startingExceptionLine) {
        return null;
    }

    @Override
    public DownloadableLogContent getDownloadableLogContent(ActivityLogEntity activityLog) {
        return null;
    }

    @Override
    public String getDownloadableLogName(long activityId) {
        return "";
    }

    @Override
    public void logMessage(Long activityLogId, Long synchronizationId, String message, MirrorLogger.MessageType type) {
    }

}
