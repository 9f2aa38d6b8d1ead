/*
 * Connects the logger factory, the per-thread MirrorLoggerHolder and a log reader. init creates a
 * logger and binds it to the calling thread. The two-argument logMessage writes through that
 * binding, while the four-argument form looks up an active logger by ids and does nothing if none
 * is found. finish closes the factory's logger for those ids and clears the thread binding. The
 * read methods pass straight through to the MirrorLogReader.
 */
package com.lordeTia.service.mirror.logger;

import com.lordeTia.domain.activity.ActivityLogEntity;

import java.util.Optional;

import org.springframework.stereotype.Service;

@Service("mirrorLoggerService")
public class MirrorLoggerServiceImpl implements MirrorLoggerService {

    private final MirrorLoggerFactory mirrorLoggerFactory;
    private final MirrorLogReader mirrorLoggerReader;

    public MirrorLoggerServiceImpl(MirrorLoggerFactory mirrorLoggerFactory,
                                   MirrorLogReader mirrorLoggerReader) {
        this.mirrorLoggerFactory = mirrorLoggerFactory;
        this.mirrorLoggerReader = mirrorLoggerReader;
    }

    @Override
    public void init(Long activityLogId, Long synchronizationId) {
        MirrorLoggerHolder.set(mirrorLoggerFactory.create(activityLogId, synchronizationId));
    }

    @Override
    public void logMessage(String message, MirrorLogger.MessageType type) {
        // Before init, or on a thread that never called it, this reaches the holder's discarding
        // logger, so the message is silently dropped.
        MirrorLoggerHolder.get().log(message, type);
    }

    @Override
    public void logMessage(Long activityLogId, Long synchronizationId, String message, MirrorLogger.MessageType type) {
        mirrorLoggerFactory.getActiveLogger(activityLogId, synchronizationId)
                .ifPresent(logger -> logger.log(message, type));
    }

    @Override
    public void finish(Long activityLogId, Long synchronizationId) {
        MirrorLogger mirrorLogger = MirrorLoggerHolder.get();
        if (mirrorLogger != null) {
            mirrorLoggerFactory.close(activityLogId, synchronizationId);
        }
        // Clearing the binding means any later two-argument logMessage on this thread goes to the
        // discarding logger.
        MirrorLoggerHolder.remove();
    }

    @Override
    public LogContent getLogContent(ActivityLogEntity activityLog, Optional<Integer> startingExceptionLine) {
        return mirrorLoggerReader.getLogContent(activityLog, startingExceptionLine);
    }

    @Override
    public DownloadableLogContent getDownloadableLogContent(ActivityLogEntity activityLog) {
        final String logName = getDownloadableLogName(activityLog.getEntityId());
        return mirrorLoggerReader.getDownloadableLogContent(activityLog, logName);
    }

    @Override
    public String getDownloadableLogName(long activityId) {
        // For example, activity id 42 gives activity-log-42; no file extension is added here.
        return String.format("activity-log-%s", activityId);
    }
}
