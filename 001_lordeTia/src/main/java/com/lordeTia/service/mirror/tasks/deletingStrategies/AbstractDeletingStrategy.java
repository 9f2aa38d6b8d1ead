package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.strategy.Strategy;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract implementation for all deleting strategies.
 */
public abstract class AbstractDeletingStrategy implements DeletingStrategy {

    @Autowired
    protected TaskLogger taskLogger;

    @Autowired
    protected Strategy strategy;

    /**
     * Constructor for Spring dependency injection.
     */
    public AbstractDeletingStrategy() {
        // Collaborators start as null and are filled by field injection after construction, so
        // they cannot be used inside constructors.
        this(null, null);
    }

    /**
     * Constructor with explicit collaborators.
     *
     * @param taskLogger
     *            instance of task logger
     * @param strategy
     *            the strategy
     */
    public AbstractDeletingStrategy(final TaskLogger taskLogger, final Strategy strategy) {
        this.taskLogger = taskLogger;
        this.strategy = strategy;
    }

    /**
     * By default nothing is deleted before synchronization; strategies override this when they
     * need to.
     */
    @Override
    public boolean isDeleteBeforeSynchronization(final Optional<String> shardMirrorTableName, final MirrorJobData jobData) {
        return false;
    }

    /**
     * Logs the message to the task log.
     *
     * @param message
     *            the message to log.
     */
    protected void log(final String message) {

        // getClass() attributes the entry to the concrete strategy, not to this base class.
        taskLogger.log(message, getClass());
    }

    protected KeyBasedDataProviderService getDataProvider(final MirrorJobData jobData) {

        // The data provider is chosen by the sync's ServiceNow object.
        return strategy.find(jobData.getSync().getSnowObject(), KeyBasedDataProviderService.class);
    }

    public TaskLogger getTaskLogger() {
        return taskLogger;
    }

    public void setTaskLogger(final TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    public void setStrategy(final Strategy strategy) {
        this.strategy = strategy;
    }

}
