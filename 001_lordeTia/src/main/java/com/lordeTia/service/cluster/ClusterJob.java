package com.lordeTia.service.cluster;

import com.lordeTia.domain.cluster.ClusterNodeType;
import com.lordeTia.domain.cluster.SchedulerState;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.QuartzUtils;
import com.lordeTia.util.SynchronizationRunningDeactivator;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates nodes' state and puts some nodes into active or passive state.
 * Nodes are checking in periodically and are updating their states.
 * If there is no nodes running (probably each node has died) the passive
 * scheduler is going to change it's state to active.
 */
@DisallowConcurrentExecution
public class ClusterJob implements Job {

    /** Logger. */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Supplies this node's id on every execution.
     */
    private final ClusterNodeIdAccessor clusterNodeIdAccessor;

    /**
     * Quartz creates jobs through the no-argument constructor by default. This constructor reads
     * the id from ClusterNodeIdHolder.
     */
    public ClusterJob() {
        this(new ClusterNodeIdAccessorImpl());
    }

    /**
     * Lets a different source of the node id be supplied.
     */
    public ClusterJob(ClusterNodeIdAccessor clusterNodeIdAccessor) {
        this.clusterNodeIdAccessor = clusterNodeIdAccessor;
    }

    /**
     * Job's main job.
     *
     * @param context Execution context.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        // ClusterNodeId of the node this instance of LordeTia is running on.
        String clusterNodeId = clusterNodeIdAccessor.getClusterNodeId();
        logger.debug("ClusterNodeId = {}", clusterNodeId);

        // Load beans
        ClusterService clusterService = QuartzUtils.getBean(ClusterService.class, context);
        Scheduler scheduler = QuartzUtils.getBean("SynchronizationScheduler", Scheduler.class, context);

        // Load nodes.
        ClusterNodes nodes = clusterService.getNodes();

        // Find itself. Need to know if this cluster node is active or passive.
        ClusterNode clusterNode = nodes.findByClusterNodeId(clusterNodeId);
        // A node missing from the node list neither checks in nor touches its scheduler during
        // this run.
        if (clusterNode == null) {
            logger.warn("Failed to find itself! ClusterNodeId={}", clusterNodeId);
            return;
        }

        // Check in
        clusterService.checkIn(clusterNodeId, getSchedulerState(scheduler));

        //
        // If scheduler is started and ClusterNodeType is passive and there is some other active node
        // then shut down the scheduler and put it into a standby mode.
        //
        if ((clusterNode.type() == ClusterNodeType.PASSIVE) && isSchedulerStarted(scheduler)) {

            // Load all nodes except itself.
            ClusterNodes nodesExceptMe = nodes.getAllExcept(clusterNodeId);

            // Find active nodes.
            ClusterNodes aliveAndActiveNodesExceptMe = nodesExceptMe.getAliveNodes();

            // If there is at least one, put itself into a standby mode.
            if (!aliveAndActiveNodesExceptMe.isEmpty()) {
                logger.info("Putting itself ({}, passive) to a standby mode. Some other node is active.", clusterNodeId);
                try {
                    // The check-in right after standby records the STANDBY state now instead of at
                    // the next run.
                    scheduler.standby();
                    clusterService.checkIn(clusterNodeId, getSchedulerState(scheduler));
                } catch (Exception e) {
                    throw new LordeTiaException("Failed to put a scheduler int o standby mode.", e);
                }
            }
        }

        try {

            // An ACTIVE node restarts its scheduler whenever the scheduler is in standby.
            if ((clusterNode.type() == ClusterNodeType.ACTIVE) && scheduler.isInStandbyMode()) {

                startScheduler(clusterService, scheduler, context);

            } else if (clusterNode.type() == ClusterNodeType.PASSIVE) {

                // The node list was loaded before this run's check-ins, so it holds the previously
                // recorded scheduler states, including this node's own. A PASSIVE node starts its
                // scheduler only when no node's scheduler is recorded as started.
                if (nodes.getAliveNodes().isEmpty()) {
                    // If all nodes are dead make itself an active one.

                    startScheduler(clusterService, scheduler, context);

                } else {
                    logger.debug("There are nodes which are alive.");
                }
            }
        } catch (Exception e) {
            throw new LordeTiaException("Communication with Quartz failed.", e);
        }

    }

    /**
     * Does nothing unless the scheduler is in standby. The order is: mark RUNNING logs as failed,
     * start the scheduler, store its Quartz instance id, then check in as RUNNING.
     */
    private void startScheduler(final ClusterService clusterService, final Scheduler scheduler, final JobExecutionContext context) throws SchedulerException {
        String clusterNodeId = clusterNodeIdAccessor.getClusterNodeId();
        logger.info("Starting a scheduler: {}", clusterNodeId);

        if (scheduler.isInStandbyMode()) {

            markLogsWithRunningStatusAsFailed(context);

            scheduler.start();

            logger.info("Scheduler started: {}", clusterNodeId);

            logger.info("Updating quartzId of {} to {}", clusterNodeId, scheduler.getSchedulerInstanceId());
            clusterService.updateQuartzId(clusterNodeId, scheduler.getSchedulerInstanceId());

            clusterService.checkIn(clusterNodeId, getSchedulerState(scheduler));
        }
    }

    /**
     * A failure here is only logged, so the scheduler start goes ahead anyway.
     */
    private void markLogsWithRunningStatusAsFailed(JobExecutionContext context) {
        try {
            QuartzUtils.getBean(SynchronizationRunningDeactivator.class, context).markLogsWithRunningStatusAsFailed();
        } catch (Exception e) {
            logger.warn("Failed to mark Activity logs as failed before scheduler startup.", e);
        }
    }

    /**
     * Quartz keeps reporting a scheduler as started after start() was called once, even while it
     * is in standby. getSchedulerState is what tells running apart from standby.
     */
    private boolean isSchedulerStarted(Scheduler scheduler) {
        try {
            return scheduler.isStarted();
        } catch (Exception e) {
            throw new LordeTiaException("Cannot find out if the scheduler is started.");
        }
    }

    /**
     * Any scheduler that is not in standby is reported as RUNNING.
     */
    private SchedulerState getSchedulerState(Scheduler scheduler) {
        try {
            SchedulerState schedulerState;

            if (scheduler.isInStandbyMode()) {
                schedulerState = SchedulerState.STANDBY;
            } else {
                schedulerState = SchedulerState.RUNNING;
            }

            return schedulerState;
        } catch (Exception e) {
            throw new LordeTiaException("Failed to find out scheduler's state.", e);
        }
    }
}
