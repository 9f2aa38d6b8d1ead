package com.lordeTia.quartz.scheduler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.impl.StdScheduler;
import org.quartz.impl.jdbcjobstore.JobStoreCMT;
import org.quartz.impl.jdbcjobstore.JobStoreSupport;
import org.quartz.impl.jdbcjobstore.SchedulerStateRecord;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.JobStore;
import org.quartz.utils.DBConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.SchedulingException;

/**
 * A Quartz scheduler with the checks the services need beyond the Quartz API: whether a job runs
 * or waits anywhere in the cluster (read from the JDBC job store's tables when there is one), the
 * check-in records of all cluster nodes, job deletion that only logs failures, and one-off
 * triggering with a named, prioritised trigger. Created by {@link EnhancedQuartzSchedulerFactory}.
 * The extra calls throw no checked exceptions: failures come as {@link SchedulingException}.
 */
public class EnhancedQuartzScheduler extends StdScheduler {

    private static final Logger logger = LoggerFactory.getLogger(EnhancedQuartzScheduler.class);

    /** Value of QRTZ_FIRED_TRIGGERS.STATE while the job runs (Quartz's Constants.STATE_EXECUTING). */
    private static final String STATE_EXECUTING = "EXECUTING";

    private final QuartzSchedulerResources resources;

    public EnhancedQuartzScheduler(QuartzScheduler scheduler, QuartzSchedulerResources resources) {
        super(scheduler);
        this.resources = resources;
    }

    /**
     * Deletes the job and its triggers; a failure is logged, not thrown.
     *
     * @return whether the job existed and was deleted
     */
    public boolean deleteJobSafely(JobKey jobKey) {
        try {
            return deleteJob(jobKey);
        } catch (Exception e) {
            logger.warn("Failed to delete Quartz job {} from scheduler {}.", jobKey, getSchedulerNameSafely(), e);
            return false;
        }
    }

    /**
     * Whether a job of that name (default group) is executing: on this node, or, with a JDBC job
     * store, on any node sharing it.
     */
    public boolean isJobRunning(String jobName) {
        JobKey jobKey = new JobKey(jobName);
        for (JobExecutionContext context : getCurrentlyExecutingJobs()) {
            if (jobKey.equals(context.getJobDetail().getKey())) {
                return true;
            }
        }
        JobStoreSupport jdbcStore = getJdbcJobStore();
        if (jdbcStore == null) {
            return false;
        }
        String sql = "SELECT COUNT(*) FROM " + jdbcStore.getTablePrefix() + "FIRED_TRIGGERS"
                + " WHERE SCHED_NAME = ? AND JOB_NAME = ? AND JOB_GROUP = ? AND STATE = ?";
        try (Connection connection = openConnection(jdbcStore);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, jdbcStore.getInstanceName());
            statement.setString(2, jobKey.getName());
            statement.setString(3, jobKey.getGroup());
            statement.setString(4, STATE_EXECUTING);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() && rs.getLong(1) > 0;
            }
        } catch (SQLException e) {
            throw new SchedulingException("Failed to read the fired triggers of job " + jobKey, e);
        }
    }

    /**
     * Whether the job waits to run: one of its triggers is due (fire time reached, but no thread has
     * taken it yet) or blocked because the job, which disallows concurrent runs, is already running.
     */
    public boolean isJobWaiting(JobKey jobKey) {
        try {
            Date now = new Date();
            for (Trigger trigger : getTriggersOfJob(jobKey)) {
                Trigger.TriggerState state = getTriggerState(trigger.getKey());
                if (state == Trigger.TriggerState.BLOCKED) {
                    return true;
                }
                if (state == Trigger.TriggerState.NORMAL && trigger.getNextFireTime() != null && !trigger.getNextFireTime().after(now)) {
                    return true;
                }
            }
            return false;
        } catch (SchedulerException e) {
            throw new SchedulingException("Failed to read the triggers of job " + jobKey, e);
        }
    }

    /**
     * The check-in records of every scheduler instance sharing this scheduler's name. Without a
     * clustered JDBC job store, only this instance exists: its record is checked in now.
     */
    public List<SchedulerStateRecord> getStateRecordsOfAllSchedulers() {
        JobStoreSupport jdbcStore = getJdbcJobStore();
        List<SchedulerStateRecord> records = new ArrayList<>();
        if (jdbcStore == null || !jdbcStore.isClustered()) {
            SchedulerStateRecord record = new SchedulerStateRecord();
            record.setSchedulerInstanceId(resources.getInstanceId());
            record.setCheckinTimestamp(System.currentTimeMillis());
            record.setCheckinInterval(jdbcStore != null ? jdbcStore.getClusterCheckinInterval() : 0L);
            records.add(record);
            return records;
        }
        String sql = "SELECT INSTANCE_NAME, LAST_CHECKIN_TIME, CHECKIN_INTERVAL FROM " + jdbcStore.getTablePrefix()
                + "SCHEDULER_STATE WHERE SCHED_NAME = ?";
        try (Connection connection = openConnection(jdbcStore);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, jdbcStore.getInstanceName());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    SchedulerStateRecord record = new SchedulerStateRecord();
                    record.setSchedulerInstanceId(rs.getString(1));
                    record.setCheckinTimestamp(rs.getLong(2));
                    record.setCheckinInterval(rs.getLong(3));
                    records.add(record);
                }
            }
            return records;
        } catch (SQLException e) {
            throw new SchedulingException("Failed to read the scheduler states of " + getSchedulerNameSafely(), e);
        }
    }

    /**
     * The keys of all jobs in all groups.
     */
    public List<JobKey> getAllJobKeys() {
        try {
            return new ArrayList<>(getJobKeys(GroupMatcher.anyJobGroup()));
        } catch (SchedulerException e) {
            throw new SchedulingException("Failed to read the job keys of " + getSchedulerNameSafely(), e);
        }
    }

    /**
     * Fires the stored job once, now, with the data and priority given, through a trigger named
     * after triggerName (made unique, so that several such runs may wait at once).
     */
    public void triggerJob(JobKey jobKey, JobDataMap data, String triggerName, Integer priority) {
        TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger()
                .withIdentity(triggerName + "_" + UUID.randomUUID(), jobKey.getGroup())
                .forJob(jobKey)
                .startNow();
        if (data != null) {
            builder.usingJobData(data);
        }
        if (priority != null) {
            builder.withPriority(priority);
        }
        scheduleJob(builder.build());
    }

    // The Quartz calls the services make, without the checked SchedulerException.

    @Override
    public void start() {
        unchecked(super::start);
    }

    @Override
    public void standby() {
        unchecked(super::standby);
    }

    @Override
    public void clear() {
        unchecked(super::clear);
    }

    @Override
    public void addJob(JobDetail jobDetail, boolean replace) {
        unchecked(() -> super.addJob(jobDetail, replace));
    }

    @Override
    public Date scheduleJob(JobDetail jobDetail, Trigger trigger) {
        return unchecked(() -> super.scheduleJob(jobDetail, trigger));
    }

    @Override
    public Date scheduleJob(Trigger trigger) {
        return unchecked(() -> super.scheduleJob(trigger));
    }

    @Override
    public boolean unscheduleJob(TriggerKey triggerKey) {
        return unchecked(() -> super.unscheduleJob(triggerKey));
    }

    @Override
    public void triggerJob(JobKey jobKey) {
        unchecked(() -> super.triggerJob(jobKey));
    }

    @Override
    public void triggerJob(JobKey jobKey, JobDataMap data) {
        unchecked(() -> super.triggerJob(jobKey, data));
    }

    @Override
    public boolean checkExists(JobKey jobKey) {
        return unchecked(() -> super.checkExists(jobKey));
    }

    @Override
    public boolean checkExists(TriggerKey triggerKey) {
        return unchecked(() -> super.checkExists(triggerKey));
    }

    @Override
    public Trigger getTrigger(TriggerKey triggerKey) {
        return unchecked(() -> super.getTrigger(triggerKey));
    }

    @Override
    public List<? extends Trigger> getTriggersOfJob(JobKey jobKey) {
        return unchecked(() -> super.getTriggersOfJob(jobKey));
    }

    private interface SchedulerCall<R> {
        R call() throws SchedulerException;
    }

    private interface SchedulerAction {
        void run() throws SchedulerException;
    }

    private <R> R unchecked(SchedulerCall<R> call) {
        try {
            return call.call();
        } catch (SchedulerException e) {
            throw new SchedulingException("Quartz scheduler " + getSchedulerNameSafely() + " failed: " + e.getMessage(), e);
        }
    }

    private void unchecked(SchedulerAction action) {
        unchecked(() -> {
            action.run();
            return null;
        });
    }

    /**
     * A connection of the job store's own, outside any running transaction: a container-managed
     * store (such as Spring's, whose main data source joins the caller's transaction) has a
     * non-managed one for this.
     */
    private static Connection openConnection(JobStoreSupport jdbcStore) throws SQLException {
        String dataSource = jdbcStore instanceof JobStoreCMT cmtStore && cmtStore.getNonManagedTXDataSource() != null
                ? cmtStore.getNonManagedTXDataSource()
                : jdbcStore.getDataSource();
        return DBConnectionManager.getInstance().getConnection(dataSource);
    }

    private JobStoreSupport getJdbcJobStore() {
        JobStore jobStore = resources.getJobStore();
        return jobStore instanceof JobStoreSupport jdbcStore ? jdbcStore : null;
    }

    private String getSchedulerNameSafely() {
        return resources.getName();
    }
}
