/*
 * Runs the application's startup initializers once, when the Spring context is first refreshed.
 * Each collaborator is an injected bean invoked by one init call, in the fixed order written in
 * onApplicationEvent. Permission and type setup come first, then role and single sign-on setup,
 * embedded contexts, removal of deprecated sync jobs and the license check. The cleanup and
 * monitoring jobs follow, and the schedulers come last. The calls run one after another with no
 * error handling, so an exception from one init propagates and the initializers after it do not
 * run.
 */
package com.lordeTia.system.init;

import com.lordeTia.dto.snc.TypesHavingDisplayValueInitializer;
import com.lordeTia.service.nodeDiscovery.NodeDiscoveryQuartzJobInitializer;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.context.DeleteDeprecatedJobsFromSyncSchedulerInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Bean responsible for whole application initialization. Order of bean initialization could be changed here.
 */
@Component
public class InitializerImpl implements ApplicationListener<ContextRefreshedEvent> {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * ContextRefreshedEvent can be published again on a later refresh, and a child context's
     * events also reach listeners in its parent; this flag turns every event after the first into
     * a no-op.
     */
    private boolean initialized = false;

    /**
     * Every Initializer-typed field is resolved by type; with several Initializer beans present,
     * Spring falls back to matching the field name against bean names, so renaming one of these
     * fields changes which bean is injected.
     */
    @Autowired
    private Initializer embeddedContextsBootstrapper;

    @Autowired
    private Initializer ldapRolesInitializer;

    @Autowired
    private Initializer ssoRolesInitializer;

    @Autowired
    private Initializer asyncNotificationCleaner;

    @Autowired
    private Initializer onStartLicenseValidator;

    @Autowired
    private Initializer initSncPluginQuartzJobs;

    @Autowired
    private Initializer activityLogCleanerInitializer;

    @Autowired
    private Initializer intermediaryFilesCleanerInitializer;

    @Autowired
    private Initializer auditCleanerInitializer;

    @Autowired
    private Initializer backupsCleanupJobInitializer;

    @Autowired
    private Initializer clusterJobSchedulerInitializer;

    @Autowired
    private Initializer statsJobSchedulerInitializer;

    @Autowired
    private Initializer systemInfoLoggingInitializer;

    @Autowired
    private Initializer userDataTypeMappingInitializer;

    @Autowired
    private Initializer initAsyncScheduler;

    @Autowired
    private Initializer maintenanceSchedulerInitializer;

    @Autowired
    private Initializer nodeMaintenanceSchedulerInitializer;

    @Autowired
    private Initializer ssoConfigPropertiesInitializer;

    @Autowired
    private Initializer metaDataRefresherJobInitializer;

    @Autowired
    private NodeDiscoveryQuartzJobInitializer nodeDiscoveryQuartzJobInitializer;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private DeleteDeprecatedJobsFromSyncSchedulerInitializer deleteDeprecatedJobsFromSyncSchedulerInitializer;

    @Autowired
    private Initializer delegatingPermissionEvaluatorInitializer;

    @Autowired
    private Initializer connectionPoolEvictionInitializer;

    @Autowired
    private Initializer attachmentsTmpDirCleanupInitializer;

    @Autowired
    private Initializer longRunningThreadsLoggingJobInitializer;


    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {

        if (initialized) {
            logger.debug("Initializer already initialized.");
            return;
        }

        // Built here from the properties accessor instead of being injected, so it is created only
        // on the first refresh.
        Initializer typesHavingDisplayValueInitializer = new TypesHavingDisplayValueInitializer(propertiesAccessor);
        // Set before any init runs, so even if one of the following calls throws, a later refresh
        // will not repeat the sequence.
        initialized = true;

        // Always first
        delegatingPermissionEvaluatorInitializer.init();
        userDataTypeMappingInitializer.init();

        ldapRolesInitializer.init();
        ssoRolesInitializer.init();
        ssoConfigPropertiesInitializer.init();
        typesHavingDisplayValueInitializer.init();

        embeddedContextsBootstrapper.init();

        deleteDeprecatedJobsFromSyncSchedulerInitializer.init();

        onStartLicenseValidator.init();

        asyncNotificationCleaner.init();

        metaDataRefresherJobInitializer.init();

        activityLogCleanerInitializer.init();
        intermediaryFilesCleanerInitializer.init();
        auditCleanerInitializer.init();
        backupsCleanupJobInitializer.init();
        statsJobSchedulerInitializer.init();
        systemInfoLoggingInitializer.init();
        nodeDiscoveryQuartzJobInitializer.init();
        connectionPoolEvictionInitializer.init();
        attachmentsTmpDirCleanupInitializer.init();
        longRunningThreadsLoggingJobInitializer.init();

        // should be always last
        initSncPluginQuartzJobs.init();
        clusterJobSchedulerInitializer.init();
        initAsyncScheduler.init();
        maintenanceSchedulerInitializer.init();
        nodeMaintenanceSchedulerInitializer.init();
    }
}
