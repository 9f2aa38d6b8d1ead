/*
 * Tracks cluster nodes stored through ClusterNodeDao. Nodes report in through checkIn, which
 * stamps the current time and scheduler state and mirrors them to ClusterStatusFile. getNodes
 * turns each stored row into a ClusterNode whose alive and started flags are computed from that
 * check-in time. A node counts as alive when its last check-in is newer than now minus the
 * configured job interval and margin, both given in seconds. getCheckedInQuartzSchedulerCount
 * applies a similar freshness test to Quartz's own scheduler state records rather than to the node
 * table.
 */
package com.lordeTia.service.cluster;

import com.lordeTia.dao.ClusterNodeDao;
import com.lordeTia.domain.cluster.ClusterNodeEntity;
import com.lordeTia.domain.cluster.ClusterNodeType;
import com.lordeTia.domain.cluster.SchedulerState;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;

import java.util.Date;
import java.util.List;

import org.quartz.impl.jdbcjobstore.SchedulerStateRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClusterServiceImpl implements ClusterService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Seconds; isAlive and getCheckedInQuartzSchedulerCount convert it to milliseconds.
     */
    @Value("${lordeTia.cluster.job.interval}")
    private Integer clusterJobInterval;

    @Value("${lordeTia.cluster.job.interval.margin}")
    private Integer clusterJobIntervalMargin;

    /**
     * required=false lets the context start without a bean of this qualifier, leaving the field
     * null; only getCheckedInQuartzSchedulerCount reads it.
     */
    @Autowired(required = false)
    @Qualifier("SynchronizationScheduler")
    private EnhancedQuartzScheduler scheduler;

    @Autowired
    private ClusterNodeDao clusterNodeDao;

    @Autowired
    private ClusterStatusFile clusterStatusFile;

    @Transactional
    @Override
    public void updateQuartzId(String clusterNodeId, String quartzInstanceId) {
        // No save call follows the setter, so the change is written only if the loaded entity is
        // tracked by the surrounding transaction. Unknown ids are logged and ignored, not thrown.
        ClusterNodeEntity clusterNodeEntity = clusterNodeDao.findByClusterNodeId(clusterNodeId);
        if (clusterNodeEntity != null) {
            clusterNodeEntity.setQuartzId(quartzInstanceId);
        } else {
            logger.info("Cannot update quartzInstanceId because ClusterNode({}) has not been found.", clusterNodeId);
        }
    }

    @Transactional
    @Override
    public void updateType(String clusterNodeId, ClusterNodeType type) {
        ClusterNodeEntity clusterNodeEntity = clusterNodeDao.findByClusterNodeId(clusterNodeId);
        if (clusterNodeEntity != null) {
            clusterNodeEntity.setType(type);
        } else {
            logger.info("Cannot update type because ClusterNode({}) has not been found.", clusterNodeId);
        }
    }

    @Transactional(readOnly = true)
    @Override
    public ClusterNodes getNodes() {
        List<ClusterNodeEntity> clusterNodeEntities = clusterNodeDao.loadAll();
        ClusterNodes clusterNodes = new ClusterNodes(clusterNodeEntities.size());
        for (ClusterNodeEntity cNode : clusterNodeEntities) {
            // isStarted calls isAlive itself, so started implies alive; each call reads the clock
            // separately.
            boolean started = isStarted(cNode);
            boolean isAlive = isAlive(cNode);
            clusterNodes.add(new ClusterNode(cNode.getEntityId(), cNode.getClusterNodeId(), cNode.getInstallationName(), cNode.getQuartzId(), cNode.getType(),
                    started, isAlive, cNode.getCheckIn()));
        }
        return clusterNodes;
    }

    private boolean isStarted(ClusterNodeEntity clusterNodeEntity) {
        // Started needs both a RUNNING state and a fresh check-in, so a node that last reported
        // RUNNING but stopped checking in shows as not started.
        return (clusterNodeEntity != null && clusterNodeEntity.getSchedulerState() == SchedulerState.RUNNING) && isAlive(clusterNodeEntity);
    }

    private boolean isAlive(ClusterNodeEntity clusterNodeEntity) {
        int clusterJobIntervalMillis = clusterJobInterval * 1000;
        int clusterJobIntervalMarginMillis = clusterJobIntervalMargin * 1000;
        // Example: interval 60 and margin 30 put the cutoff 90,000 ms before now, so a check-in 80
        // s ago is alive and one 100 s ago is not. A null check-in is never alive.
        long marginTime = new Date().getTime() - clusterJobIntervalMillis - clusterJobIntervalMarginMillis;
        return clusterNodeEntity != null && clusterNodeEntity.getCheckIn() != null && clusterNodeEntity.getCheckIn().getTime() > marginTime;
    }

    @Transactional
    @Override
    public void checkIn(String clusterNodeId, SchedulerState schedulerState) {
        ClusterNodeEntity clusterNodeEntity = clusterNodeDao.findByClusterNodeId(clusterNodeId);
        if (clusterNodeEntity != null) {
            logger.debug("Checking in a node {}", clusterNodeId);
            // The entity is updated before clusterStatusFile.update, so the file receives the new
            // time and state.
            clusterNodeEntity.setCheckIn(new Date());
            clusterNodeEntity.setSchedulerState(schedulerState);
            clusterStatusFile.update(clusterNodeEntity);
        } else {
            logger.info("Cannot check-in. ClusterNode({}) has not been found.", clusterNodeId);
        }
    }

    @Transactional(readOnly = true)
    @Override
    public int getCheckedInQuartzSchedulerCount() {
        int count = 0;
        List<SchedulerStateRecord> stateRecordsOfAllSchedulers = scheduler.getStateRecordsOfAllSchedulers();
        for (SchedulerStateRecord stateRecordsOfAllScheduler : stateRecordsOfAllSchedulers) {
            // Each record uses its own Quartz check-in interval, already in milliseconds, plus the
            // margin converted with 1000L. For example, an interval of 7,500 ms and a margin of 30
            // s count a scheduler that checked in within the last 37.5 s.
            if (stateRecordsOfAllScheduler.getCheckinTimestamp() > new Date().getTime() - stateRecordsOfAllScheduler.getCheckinInterval() - (clusterJobIntervalMargin * 1000L)) {
                count++;
            }
        }
        return count;
    }
}
