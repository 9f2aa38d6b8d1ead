/*
 * Runs a migration from an H2 database file. It reads the H2 file path and the installation id
 * file path from the job data, builds CustomInputParams, and passes them with several Spring beans
 * to H2MigrationImpl. Properties registered through overrideEnvironmentProperty before the run are
 * added as the highest-priority property source during the migration and removed in finally.
 * Failures are not rethrown; they become error messages, a failed phase and a DONE event.
 */
package com.lordeTia.service.async;

import com.aspectworks.awf.messages.Message;
import com.lordeTia.database.jpa.PersistenceContextProvider;
import com.lordeTia.h2migration.H2MigrationImpl;
import com.lordeTia.h2migration.impl.CustomInputParams;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.system.installation.InstallationId;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

/**
 * Migration process from an H2 database.
 */
public class AsyncProcessJobH2Migration {

    private static final Logger logger = LoggerFactory.getLogger(AsyncProcessJobH2Migration.class);

    /**
     * The map is read twice per run, before migrating and in finally, so it must not change
     * between those points. A new instance starts empty and adds nothing to the environment.
     */
    private final Map<String, Object> overrideProperties = new HashMap<>();

    public void runH2Migration(JobExecutionContext context) {
        try {
            var h2DbFilePath = (String) AsyncProcessHelper.getJobDataMap(context.getMergedJobDataMap(), "H2DbFilePath");
            var installationIdFilePath = (String) AsyncProcessHelper.getJobDataMap(context.getMergedJobDataMap(), "H2InstallationIdFilePath");

            var h2File = new File(h2DbFilePath);
            var installationId = new InstallationId(new File(installationIdFilePath));
            var inputParams = new CustomInputParams(h2File, installationId);

            var env = getApplicationContext(context).getBean(Environment.class);

            // addFirst gives these values precedence over every other property source and replaces
            // an earlier source with the same name. The source is removed after the migration.
            if (!overrideProperties.isEmpty()) {
                ((ConfigurableEnvironment) env).getPropertySources().addFirst(new MapPropertySource("overrideProperties", overrideProperties));
            }

            // Beans are looked up when the migration object is built, including the scheduler bean
            // named "SynchronizationScheduler". env is passed so the migration sees any override
            // source added above.
            var h2Migration = new H2MigrationImpl(
                    inputParams,
                    getApplicationContext(context).getBean(PersistenceContextProvider.class).getEntityManager(),
                    getApplicationContext(context).getBean(TransactionalCallbackExecutor.class),
                    getApplicationContext(context).getBean("SynchronizationScheduler", EnhancedQuartzScheduler.class),
                    getApplicationContext(context).getBean(SchedulerService.class),
                    env,
                    getApplicationContext(context).getBean(AsyncNotificationService.class),
                    getApplicationContext(context).getBean(ConfigService.class));

            h2Migration.migrate();
        } catch (Exception e) {
            logger.info("H2 Migration failed.", e);

            var asyncNotificationService = getAsyncNotificationService(context);
            var event = asyncNotificationService.findEventByType(AsyncProcessType.H2_MIGRATION);
            // Forces a total of at least 1 for the failure update. No event or a total of 0 gives
            // 1, while an event whose total is 7 keeps 7.
            var totalCount = Math.max(1, event != null ? event.getTotalCount() : 0);

            // Three error lines are queued in order: a failure notice, the top-level and root
            // exception messages, and guidance to attach the server log. The event then gets the
            // failed phase and popup messages before DONE.
            asyncNotificationService.addErrorMessage(AsyncProcessType.H2_MIGRATION, "Migration: failed.");
            asyncNotificationService.addErrorMessage(AsyncProcessType.H2_MIGRATION, "Migration: " + ExceptionUtils.getConcatenatedTopLevelAndRootMessages(e));
            asyncNotificationService.addErrorMessage(AsyncProcessType.H2_MIGRATION, "Migration: contact our support at support@product.example and attach log/lordeTia-server.log file.");
            asyncNotificationService.updateEvent(AsyncProcessType.H2_MIGRATION, totalCount, new Message("h2Migration.async.phase.failed"), new Message("h2Migration.async.popup.migration.failed"));
            asyncNotificationService.updateEvent(AsyncProcessType.H2_MIGRATION, AsyncNotificationStatusDto.DONE);
        } finally {
            // Spring's MutablePropertySources.remove returns null without error when the source
            // was never added, for example when reading the paths failed first.
            if (!overrideProperties.isEmpty()) {
                ((ConfigurableEnvironment) getApplicationContext(context).getBean(Environment.class)).getPropertySources().remove("overrideProperties");
            }
        }
    }

    private AsyncNotificationService getAsyncNotificationService(JobExecutionContext context) {
        return getApplicationContext(context).getBean(AsyncNotificationService.class);
    }

    private ApplicationContext getApplicationContext(JobExecutionContext context) {
        try {
            return (ApplicationContext) context.getScheduler().getContext().get("applicationContext");
        } catch (SchedulerException ex) {
            throw new LordeTiaException("Could not retrieve application context.", ex);
        }
    }

    /**
     * Registers a property that takes precedence over the environment during the migration.
     */
    public void overrideEnvironmentProperty(String key, String value) {
        // A repeated key replaces its earlier value. Call this before runH2Migration, because the
        // map is applied only at the start of a run.
        overrideProperties.put(key, value);
    }

}
