/*
 * Marks activity logs that are still in running status as failed, in batches of BATCH_SIZE, each
 * batch inside its own transaction and all of it run as the background user. For each log tied to
 * a synchronization, it sets the status, end date and migration status, writes one error entry
 * through the mirror logger, and rewrites the stored activity JSON in a failed state. The ids from
 * each batch are then passed to the plugin as synchronization-run events. Nothing is loaded while
 * any other alive cluster node is present.
 */
package com.lordeTia.util;

import com.lordeTia.dao.ActivityLogDao;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.cluster.ClusterNodeIdHolder;
import com.lordeTia.service.cluster.ClusterService;
import com.lordeTia.service.mirror.errors.sync.SyncLordeTiaRestartedError;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.mirror.replication.phase.Activity;
import com.lordeTia.service.mirror.replication.phase.ActivityJsonAccess;
import com.lordeTia.service.mirror.replication.phase.PhaseExecution;
import com.lordeTia.service.mirror.replication.phase.PhaseName;
import com.lordeTia.service.mirror.replication.phase.StepExecution;
import com.lordeTia.service.mirror.replication.phase.StepName;
import com.lordeTia.service.sncPlugin.SncPlugin;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;

@Service
public class SynchronizationRunningDeactivatorImpl implements SynchronizationRunningDeactivator {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Page size for findRunningLogs; a batch that yields at least this many ids starts another
     * round.
     */
    public static final int BATCH_SIZE = 10;

    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;

    @Autowired
    private MirrorLoggerService mirrorLoggerService;

    @Autowired
    private ActivityLogDao activityLogDao;

    @Autowired
    private ActivityJsonAccess activityJsonAccess;

    @Autowired
    private SncPlugin sncPlugin;

    @Autowired
    private MessageSourceAccessor messageSourceAccessor;

    @Autowired
    private ClusterService clusterService;

    @Override
    public void markLogsWithRunningStatusAsFailed() {
        // The error and exception are built once and shared by every log in every batch; the
        // do-while stops after the first batch that yields fewer than BATCH_SIZE ids, so either
        // early empty return ends it.
        new RunAsBackgroundUserCallback().run(() -> {
            SyncLordeTiaRestartedError error = new SyncLordeTiaRestartedError(messageSourceAccessor);
            LordeTiaException exception = new LordeTiaException(error.getCode(), "Action interrupted. Server was probably shut down unexpectedly.");
            List<Long> idsToAdd;
            do {
                idsToAdd = transactionalCallbackExecutor.queryInTransaction(() -> {
                    // Any alive node other than this one makes the batch return an empty list,
                    // which ends the whole pass.
                    if (!clusterService.getNodes().getAliveNodes().getAllExcept(ClusterNodeIdHolder.CLUSTER_NODE_ID).isEmpty()) {
                        logger.info("Not loading any activity logs because another LordeTia node is running.");
                        return Collections.emptyList();
                    }
                    logger.info("Loading next {} logs of synchronizations which ware running before LordeTia was stopped.", BATCH_SIZE);
                    List<ActivityLogEntity> runningLogs = activityLogDao.findRunningLogs(BATCH_SIZE);
                    if (runningLogs.isEmpty()) {
                        logger.info("Did not find any running synchronization.");
                        return Collections.emptyList();
                    }
                    logger.info("Found synchronizations ({}). Marking them as failed.", runningLogs.size());

                    List<Long> ids = new ArrayList<>(runningLogs.size());
                    for (ActivityLogEntity log : runningLogs) {
                        // Logs without a synchronization are left untouched and not added to ids,
                        // so skipping some can bring a batch below BATCH_SIZE and end the loop.
                        if (log.getSynchronization() == null) {
                            continue;
                        }
                        Long syncId = log.getSynchronization().getEntityId();
                        log.setStatus(ActivityLogStatus.FAILED);
                        log.setEndDate(DateUtils.getActualDateWithoutMillis());
                        log.setMigrationStatus(null);
                        // init, logMessage and finish run in this order for each log, bracketing
                        // the single ERROR message under this log id and synchronization id.
                        mirrorLoggerService.init(log.getEntityId(), syncId);
                        mirrorLoggerService.logMessage(exception.getMessage(), MirrorLogger.MessageType.ERROR);
                        mirrorLoggerService.finish(log.getEntityId(), syncId);
                        ids.add(log.getEntityId());

                        loadAndMarkAsFailedAndStore(log, exception, error);
                        logger.info("[SyncId={}] Marked the synchronization as failed.", syncId);
                    }
                    return ids;
                });
                // Runs after the transaction callback returns, even when the list is empty.
                sncPlugin.addEventToProcess(SncPluginTopic.SYNCHRONIZATION_RUN, idsToAdd);
            } while (idsToAdd.size() >= BATCH_SIZE);
            logger.info("All batches were processed.");
        });
    }

    /**
     * Loads the activity JSON stored under the log's id and activity state, turns it into a failed
     * activity and stores it back under the same key.
     */
    private void loadAndMarkAsFailedAndStore(ActivityLogEntity log, LordeTiaException exception,
            com.lordeTia.service.mirror.errors.Error error) {
        activityJsonAccess.storeState(log.getEntityId(), log.getActivityState(),
                markJsonAsFailed(activityJsonAccess.loadState(log.getEntityId(), log.getActivityState()), exception, error));
    }

    private String markJsonAsFailed(String json, LordeTiaException exception,
            com.lordeTia.service.mirror.errors.Error error) {
        return loadActivityFromJson(json)
                .fail(exception, error)
                .asJson();
    }

    /**
     * JSON that cannot be parsed is replaced by a new Activity instead of failing the batch; an
     * activity with no phases gets one START phase holding an INIT_START_DATE step, so fail always
     * receives at least one phase.
     */
    private Activity loadActivityFromJson(String json) {
        Activity activity;
        try {
            activity = Activity.fromJson(json);
        } catch (Exception e) {
            activity = new Activity();
        }
        if (activity.getPhases().isEmpty()) {
            activity.setPhases(Collections.singletonList(new PhaseExecution(PhaseName.START, Collections.singletonList(new StepExecution(StepName.INIT_START_DATE)))));
        }
        return activity;
    }
}
