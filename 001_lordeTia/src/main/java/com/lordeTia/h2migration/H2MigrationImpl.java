/*
 * Copies data from an H2 database into the running application's database and reports progress
 * through AsyncNotificationService. migrate runs the work as a background user. migrateInternal
 * opens a temporary H2 context and builds a MigrationTool from both databases' entity managers and
 * executors. It then checks two preconditions and runs all migration steps. The progress event is
 * first created with a total of one, then created again with the real step count once that count
 * is known.
 */
package com.lordeTia.h2migration;

import com.aspectworks.awf.messages.Message;
import com.lordeTia.database.jpa.PersistenceContextProvider;
import com.lordeTia.h2migration.impl.MigrationTool;
import com.lordeTia.h2migration.impl.logging.H2MigrationLogger;
import com.lordeTia.h2migration.impl.steps.H2MigrationAllSteps;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.security.PasswordEncryptorImpl;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncNotificationStatusDto;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import jakarta.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * Implementation of interface for migration of data from an H2 database.
 */
public class H2MigrationImpl implements H2Migration {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final InputParams inputParams;
    private final EntityManager entityManager;
    private final TransactionalCallbackExecutor transactionalCallbackExecutor;
    private final EnhancedQuartzScheduler scheduler;
    private final SchedulerService schedulerService;
    private final Environment env;
    private final AsyncNotificationService asyncNotification;
    private final ConfigService configService;

    public H2MigrationImpl(InputParams inputParams,
                           EntityManager entityManager,
                           TransactionalCallbackExecutor transactionalCallbackExecutor,
                           EnhancedQuartzScheduler scheduler,
                           SchedulerService schedulerService,
                           Environment environment,
                           AsyncNotificationService asyncNotificationService,
                           ConfigService configService) {
        this.entityManager = entityManager;
        this.transactionalCallbackExecutor = transactionalCallbackExecutor;
        this.scheduler = scheduler;
        this.schedulerService = schedulerService;
        this.inputParams = inputParams;
        this.env = environment;
        this.asyncNotification = asyncNotificationService;
        this.configService = configService;
    }

    @Override
    public void migrate() {
        // RunAsBackgroundUserCallback runs the whole migration under that callback's user instead
        // of the caller's.
        new RunAsBackgroundUserCallback().run(this::migrateInternal);
    }

    private void migrateInternal() {
        // The total of 1 is provisional. The real step count is known only after the H2 context is
        // built, and the event is created again below with it.
        asyncNotification.createEvent(AsyncProcessType.H2_MIGRATION, 1,
                new Message("h2Migration.async.phase.preparing", new Object[0]),
                new Message("h2Migration.async.phase.preparing", new Object[0]));
        asyncNotification.addInfoMessage(AsyncProcessType.H2_MIGRATION, "H2 connection: started");

        // try-with-resources closes the H2 context after normal completion, after either early
        // return, and when an exception is thrown.
        try (H2MigrationApplicationContext h2MigrationCtx = H2MigrationApplicationContext.create(inputParams, env)) {
            // refresh must come before any getBean call. It instantiates H2MigrationConfiguration,
            // which throws H2MigrationException if the database file is missing.
            h2MigrationCtx.refresh();

            TransactionalCallbackExecutor h2TransactionalExecutor = h2MigrationCtx.getBean(TransactionalCallbackExecutor.class);
            EntityManager h2EntityManager = h2MigrationCtx.getBean(PersistenceContextProvider.class).getEntityManager();

            // The injected entity manager and executor belong to the running application. The h2
            // ones come from the temporary context.
            MigrationTool migrationTool = new MigrationTool(
                    entityManager,
                    h2EntityManager,
                    transactionalCallbackExecutor,
                    h2TransactionalExecutor);
            H2MigrationLogger h2MigrationLogger = new H2MigrationLogger(logger, asyncNotification);
            // The encryptor is keyed with the contents of the supplied InstallationId file.
            PasswordEncryptorImpl passwordEncryptor = new PasswordEncryptorImpl(inputParams.getInstallationId().read());
            H2MigrationAllSteps migrationSteps = new H2MigrationAllSteps(migrationTool, scheduler, schedulerService, h2MigrationLogger, passwordEncryptor, asyncNotification, configService);

            final int totalStepCount = migrationSteps.stepCount();
            asyncNotification.createEvent(AsyncProcessType.H2_MIGRATION, totalStepCount,
                    new Message("h2Migration.async.phase.preparing", new Object[0]),
                    new Message("h2Migration.async.phase.preparing", new Object[0]));
            asyncNotification.addInfoMessage(AsyncProcessType.H2_MIGRATION, "H2 connection: successful");

            asyncNotification.addInfoMessage(AsyncProcessType.H2_MIGRATION, "Preconditions validation: started");
            H2MigrationPreconditions h2MigrationPreconditions = new H2MigrationPreconditions(h2MigrationCtx);
            // If either precondition fails, an error message is added and the method returns
            // inside the try block. The context still closes, but the final DONE update at the end
            // is never sent.
            if (!h2MigrationPreconditions.checkWizardFinished()) {
                asyncNotification.addErrorMessage(AsyncProcessType.H2_MIGRATION,
                        "Preconditions validation: LordeTia in this H2 database has not been finished. There is nothing to migrate.");
                return;
            }
            if (!h2MigrationPreconditions.decryptPasswords()) {
                asyncNotification.addErrorMessage(AsyncProcessType.H2_MIGRATION,
                        "Failed to decrypt passwords because they were encrypted with some other InstallationId file. Please provide some other InstallationId file.");
                return;
            }
            asyncNotification.addInfoMessage(AsyncProcessType.H2_MIGRATION, "Preconditions validation: successful");

            // Moves the event into the migrating phase with its progress set to 1.
            asyncNotification.updateEvent(AsyncProcessType.H2_MIGRATION, 1,
                    new Message("h2Migration.async.phase.migrating", new Object[0]),
                    new Message("h2Migration.async.phase.migrating", new Object[0]));
            asyncNotification.addInfoMessage(AsyncProcessType.H2_MIGRATION, "Migration: started");
            migrationSteps.migrate();
            asyncNotification.addInfoMessage(AsyncProcessType.H2_MIGRATION, "Migration: successful");
            asyncNotification.addInfoMessage(AsyncProcessType.H2_MIGRATION, "Migration has finished. Please, RESTART LordeTia!");
            // Progress is set to the full count, so with 12 steps the event ends at 12 of 12.
            asyncNotification.updateEvent(AsyncProcessType.H2_MIGRATION, totalStepCount,
                    new Message("h2Migration.async.phase.finished", new Object[0]),
                    new Message("h2Migration.async.popup.migration.successful", new Object[0]));
        }

        // Reached only when the try block completes normally. Early returns and exceptions from
        // the steps skip this update.
        asyncNotification.updateEvent(AsyncProcessType.H2_MIGRATION, AsyncNotificationStatusDto.DONE);
    }
}
