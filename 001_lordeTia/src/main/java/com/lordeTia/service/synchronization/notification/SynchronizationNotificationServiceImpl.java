/*
 * Builds notifications about synchronizations and hands them to the notification service.
 * Schema-change notices carry the sync and object names, whether the object is a view, merged
 * column and index change messages, and whether automatic schema update is on. Finish notices
 * compare the last two activity logs: the last status picks the template, and the pair of statuses
 * picks the notification events. Warning and failure notices also add a log excerpt and attach the
 * run's log file when it exists on disk. Both kinds look up the synchronization by ID to fill in
 * names.
 */
package com.lordeTia.service.synchronization.notification;

import com.lordeTia.dao.NotificationDao;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.notification.NotificationEvent;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.LastTwoLogs;
import com.lordeTia.service.mirror.logger.LogContent;
import com.lordeTia.service.mirror.logger.LogContentStatus;
import com.lordeTia.service.mirror.logger.MirrorLogReader;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.mirror.logger.file.FileLogLocator;
import com.lordeTia.service.notification.Notification;
import com.lordeTia.service.notification.NotificationService;
import com.lordeTia.service.notification.sync.SynchronizationNotification;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangesPerTable;
import com.lordeTia.util.StringUtilsExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class SynchronizationNotificationServiceImpl implements SynchronizationNotificationService {

    private static final Logger logger = LoggerFactory.getLogger(SynchronizationNotificationServiceImpl.class);

    /**
     * Template names passed into each notification; the first is used when a success follows a
     * failed or warning run.
     */
    public static final String SUCCESSFUL_AFTER_FAILURE_OR_WARNING_TEMPLATE_NAME = "successfulSynchronizationAfterFailureOrWarning";
    public static final String SUCCESSFUL_TEMPLATE_NAME = "successfulSynchronization";
    public static final String WARNING_TEMPLATE_NAME = "warningSynchronization";
    public static final String FAILED_TEMPLATE_NAME = "failedSynchronization";
    public static final String SCHEMA_CHANGED_TEMPLATE_NAME = "schemaChanged";

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private NotificationDao notificationDao;

    @Autowired
    private SynchronizationService synchronizationService;


    @Autowired
    private ActivityLogService activityLogService;

    @Autowired
    private MirrorLoggerService mirrorLoggerService;

    @Autowired
    private MirrorLogReader mirrorLogReader;

    @Autowired
    private FileLogLocator logLocator;

    /**
     * Maximum number of failure-reason lines read into excerpts; defaults to 10 when the property
     * is unset.
     */
    @Value("${lordetia.notification.failureReasonLineLimit:10}")
    private Integer failureReasonLineLimit;

    @Override
    @Transactional(readOnly = true)
    public boolean shouldNotifyAboutSchemaChange(Long syncId) {
        // The answer comes straight from the DAO, inside a read-only transaction.
        return notificationDao.hasApplicableSchemaChangeNotificationForSynchronization(syncId);
    }

    @Override
    public void notifyAboutSchemaChange(Long syncId, ColumnChangesPerTable columnChangesPerTable, IndexChangesPerTable indexChangesPerTable, AutoSchemaUpdateConfig autoSchemaUpdateConfig) {
        // A null ID is logged and ignored instead of failing the caller.
        if (syncId == null) {
            logger.warn("Not sending notification about schema change because synchronization ID is null.");
            return;
        }
        logger.info("Preparing notification about schema change for synchronization sync_id={}.", syncId);
        // The sync is loaded first so its name and source object name can fill the parameters.
        SynchronizationEntity sync = synchronizationService.findById(syncId);
        Notification notification = new SynchronizationNotification(syncId, SCHEMA_CHANGED_TEMPLATE_NAME, Collections.singletonList(NotificationEvent.SCHEMA_CHANGE));
        notification.setParam("syncName", sync.getName());
        notification.setParam("objectName", sync.getSnowObject().getName());
        notification.setParam("isView", sync.isViewType());
        // Null change sets become empty lists, so the template always receives both parameters;
        // otherwise changes from all tables are merged into one list of change-only messages.
        if (columnChangesPerTable != null) {
            notification.setParam("singleTableChanges", columnChangesPerTable.merge().getLogMessagesForChangesOnly());
        } else {
            notification.setParam("singleTableChanges", new ArrayList<>());
        }
        if (indexChangesPerTable != null) {
            notification.setParam("indexChanges", indexChangesPerTable.merge().getLogMessagesChangesOnly());
        } else {
            notification.setParam("indexChanges", new ArrayList<>());
        }

        notification.setParam("isAutoSchemaUpdateEnabled", autoSchemaUpdateConfig.isEnabled());
        logger.info("Prepared notification about schema change.");

        logger.info("Sending the notification.");
        notificationService.sendNotification(notification);
        logger.info("Notification sent.");
    }

    @Override
    public void notifyAboutFinish(Long synchronizationId) {
        // Nothing is sent without an ID, or when no logs come back for it.
        if (synchronizationId == null) {
            return;
        }

        LastTwoLogs lastLogs = activityLogService.getLastTwoLogs(synchronizationId);
        if (lastLogs == null) {
            return;
        }
        SynchronizationNotification notification = createNotification(synchronizationId, lastLogs);
        // Null means the last status was none of successful, warning or failed, so no notice is
        // sent.
        if (notification != null) {
            SynchronizationEntity synchronization = synchronizationService.findById(synchronizationId);
            // All mirror table names go into one comma-separated parameter, e.g. [a, b] becomes
            // "a, b".
            List<String> mirrorTableNames = synchronization.getMirrorTables().stream().map(MirrorTableEntity::getName).collect(Collectors.toList());

            notification.setParam("synchronizationName", synchronization.getName());
            notification.setParam("tableName", StringUtilsExtension.join(mirrorTableNames, ", "));
            notificationService.sendNotification(notification);
        }
    }

    /**
     * Maps an activity log status onto a notification status; a missing log, such as an absent
     * previous log, or any unlisted status yields NONE.
     */
    private NotificationEvent.Status toNotificationEventStatus(ActivityLogEntity activityLogEntity) {
        NotificationEvent.Status status;
        if (activityLogEntity != null) {
            switch (activityLogEntity.getStatus()) {
                case SUCCESSFUL: {
                    status = NotificationEvent.Status.SUCCESSFUL;
                    break;
                }
                case WARNING: {
                    status = NotificationEvent.Status.WARNING;
                    break;
                }
                case FAILED: {
                    status = NotificationEvent.Status.FAILED;
                    break;
                }
                default: {
                    status = NotificationEvent.Status.NONE;
                    break;
                }
            }
        } else {
            status = NotificationEvent.Status.NONE;
        }
        return status;
    }

    /**
     * Chooses the template from the last log's status; the event list, derived from both statuses,
     * is used by every branch that builds a notification.
     */
    private SynchronizationNotification createNotification(Long syncId, LastTwoLogs logs) {
        // The last log is required; a null one makes Spring's Assert throw
        // IllegalArgumentException.
        Assert.notNull(logs.getLastLog(), "The last log must not be null");

        NotificationEvent.Status lastLogStatus = toNotificationEventStatus(logs.getLastLog());
        NotificationEvent.Status previousLogStatus = toNotificationEventStatus(logs.getPreviousLog());
        Set<NotificationEvent> notificationEvents = NotificationEvent.getTypesByLogStatus(previousLogStatus, lastLogStatus);
        SynchronizationNotification notification;
        switch (logs.getLastLog().getStatus()) {
            // A success gets the recovery template only when a previous log exists and was failed
            // or warning; a first run, or success after success, gets the plain template.
            case SUCCESSFUL: {
                // ok, previous was failed or warning
                if (logs.getPreviousLog() != null &&
                        (ActivityLogStatus.FAILED == logs.getPreviousLog().getStatus()
                                || ActivityLogStatus.WARNING == logs.getPreviousLog().getStatus())) {
                    notification = new SynchronizationNotification(syncId, SUCCESSFUL_AFTER_FAILURE_OR_WARNING_TEMPLATE_NAME, new ArrayList<>(notificationEvents));
                    // Lets the recovery template tell a recovered warning from a recovered
                    // failure.
                    notification.setParam("lastLogStateWasWarning", ActivityLogStatus.WARNING == logs.getPreviousLog().getStatus());
                } else {
                    notification = new SynchronizationNotification(syncId, SUCCESSFUL_TEMPLATE_NAME, new ArrayList<>(notificationEvents));
                }
                break;
            }

            case WARNING: {
                notification = prepareSynchronizationNotification(syncId, logs, notificationEvents, WARNING_TEMPLATE_NAME);
                break;
            }

            case FAILED: {
                notification = prepareSynchronizationNotification(syncId, logs, notificationEvents, FAILED_TEMPLATE_NAME);
                break;
            }

            default: {
                notification = null;
            }
        }

        return notification;
    }

    /**
     * Shared by warning and failure notices: builds the notification with the given template, then
     * adds an excerpt and an attachment when each is available.
     */
    private SynchronizationNotification prepareSynchronizationNotification(Long syncId, LastTwoLogs logs, Set<NotificationEvent> notificationEvents, String templateName) {
        SynchronizationNotification notification = new SynchronizationNotification(syncId, templateName, new ArrayList<>(notificationEvents));

        // The excerpt and its log ID are added only when the reader found the reason fully or in
        // part, so the two parameters are always set together.
        LogContent excerpt = mirrorLogReader.getFailureReason(logs.getLastLog(), failureReasonLineLimit);
        if (LogContentStatus.OK == excerpt.getStatus() || LogContentStatus.ONLY_PORTION == excerpt.getStatus()) {
            notification.setParam("logId", logs.getLastLog().getEntityId());
            notification.setParam("logExcerpt", excerpt.getContent());
        }
        // The log file path is located from the log's entity ID, the sync ID and the run's start
        // date.
        String logLocation = logLocator.getFileLocation(logs.getLastLog().getEntityId(), syncId, logs.getLastLog().getStartDate());
        File logFile = new File(logLocation);
        // A missing file drops only the attachment; the notification is still returned.
        if (!logFile.exists()) {
            logger.warn("File {} does not exist. Cannot include it to the failure notification.", logLocation);
        } else {
            String logName = mirrorLoggerService.getDownloadableLogName(logs.getLastLog().getEntityId());
            // Attached under the downloadable log name with a ".log" suffix.
            notification.addAttachment(logName + ".log", new FileSystemResource(logFile));
        }
        return notification;
    }

    /**
     * These setters replace the services injected by the container.
     */
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public void setActivityLogService(ActivityLogService activityLogService) {
        this.activityLogService = activityLogService;
    }

}
