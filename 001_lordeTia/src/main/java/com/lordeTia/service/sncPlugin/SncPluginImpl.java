/*
 * Stores plugin events through the DAO and decides whether the Quartz uploader job should fire
 * now. execute first checks the active setting and the retry interval. It then looks up the job in
 * the plugin scheduler and adds a one-shot, start-now trigger unless enough poke triggers already
 * exist. Storing events and adding triggers are separate steps, so callers persist their events
 * before calling execute, as SncPluginExecutorImpl does.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.dao.SncPluginDao;
import com.lordeTia.domain.sncPlugin.SncPluginEntity;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.quartz.trigger.TriggerUtils;

import java.util.List;
import java.util.UUID;

import org.quartz.JobKey;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SncPluginImpl implements SncPlugin {

    private static final Logger logger = LordeTiaMonitor.getLogger();
    /**
     * Upper bound on the poke triggers counted on the uploader job; once five are present, execute
     * adds no more.
     */
    private static final int MAX_POKE_UPLOADER_JOB_TRIGGERS = 5;

    @Autowired
    @Qualifier("LordeTiaMonitorScheduler")
    private EnhancedQuartzScheduler scheduler;

    @Autowired
    private RetryInterval retryInterval;

    @Autowired
    private SncPluginSettings sncPluginSettings;

    @Autowired
    private SncPluginDao sncPluginDao;

    @Override
    @Transactional
    public void execute() {
        if (!sncPluginSettings.isActive()) {
            logger.debug("Not executing because because SncPlugin is disabled.");
            return;
        }
        // While a retry period is active, no trigger is added, and events already stored stay
        // unsent by this call.
        if (retryInterval.isRetrying()) {
            logger.info("Not triggering UploaderJob because it is in retry period.");
            return;
        } else {
            logger.debug("Figuring out how to run UploaderJob.");
            JobKey jobKey = new JobKey("sncPluginUploaderJob");
            if (scheduler.checkExists(jobKey)) {
                List<? extends Trigger> triggersOfJob = scheduler.getTriggersOfJob(jobKey);
                // Only triggers whose key names start with the poke prefix are counted. For
                // example, four such triggers give 4 < 5, so a fifth is scheduled; with five, none
                // is.
                if (TriggerUtils.countKeysKeyNamesStartingWith(triggersOfJob, "PokeUploaderJob_")
                        < MAX_POKE_UPLOADER_JOB_TRIGGERS) {
                    logger.debug("Triggering {} because no trigger exists.", jobKey);
                    TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
                    // A random UUID suffix keeps each trigger key unique while keeping the prefix
                    // that the count above relies on.
                    triggerBuilder.withIdentity("PokeUploaderJob_" + UUID.randomUUID());
                    triggerBuilder.forJob(jobKey);
                    triggerBuilder.startNow();
                    scheduler.scheduleJob(triggerBuilder.build());
                } else {
                    logger.debug("Not triggering {} because a trigger already exists.", jobKey);
                }
            } else {
                logger.warn("Not triggering {} because the job does not exist.", jobKey);
            }
        }
    }

    @Override
    @Transactional
    public void addEventToProcess(SncPluginTopic sncPluginTopic, Long entityId) {
        sncPluginDao.persist(new SncPluginEntity(sncPluginTopic, entityId));
    }

    @Override
    @Transactional
    public void addEventToProcess(SncPluginTopic sncPluginTopic, List<Long> ids) {
        // Each id goes through the single-id overload, which persists one entity per id.
        for (Long id : ids) {
            addEventToProcess(sncPluginTopic, id);
        }
    }
}
