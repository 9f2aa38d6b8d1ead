/*
 * Starts one EngineTestProgram for the whole class, with an H2 database endpoint and a file-system
 * endpoint under a temporary directory. It then fires Quartz jobs by hand and polls for what each
 * job leaves behind. start builds the program and reconfigures log4j so the server log lands in
 * the data directory. Each test uses trigger to fire a named job detail bean once on a named
 * scheduler bean, then uses await to poll a condition as the background user. All tests share the
 * one program, so files, config properties and the backup synchronization that one test creates
 * remain for the others.
 */
package com.lordeTia.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.BackupSupport;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.cluster.ClusterNode;
import com.lordeTia.service.cluster.ClusterService;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.mirror.EngineTestProgram;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.logger.file.AbsoluteLogBaseDirPathProvider;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;
import com.lordeTia.system.installation.TempDir;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulerForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.quartz.JobDetail;
import org.quartz.Scheduler;

/**
 * The background jobs of the program set up by the wizard (ServiceNow stand-in with two nodes, a built-in H2 endpoint,
 * no licence key), each fired through the Quartz scheduler the program schedules it on, as its trigger fires it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BackgroundJobsTest {

    /**
     * Temporary root for the program's data, logs and the file endpoint's directory; stop deletes
     * it as a whole.
     */
    private Path dataDir;
    /**
     * Created once in start and shared by every test, which the per-class lifecycle allows.
     */
    private EngineTestProgram program;

    @BeforeAll
    void start() throws Exception {
        dataDir = Files.createTempDirectory("backgroundJobsTest");
        // The H2 endpoint uses the database name mirror, and the file endpoint writes under
        // dataDir/files, so deleting dataDir in stop also removes the endpoint's files.
        EndpointForm h2 = EngineTestProgram.endpoint(EndpointType.DATABASE, FormDatabaseType.H2, "H2");
        h2.setDatabase("mirror");
        EndpointForm files = EngineTestProgram.endpoint(EndpointType.FILE_SYSTEM, FormDatabaseType.LOCAL, "Files");
        files.setDirectory(dataDir.resolve("files").toString());
        // true keeps the licence check, so WithoutLicenceCheck is not added and the root context
        // keeps its watchDogAspect bean; the API type defaults to REST and the wizard runs.
        program = new EngineTestProgram(dataDir, true, h2, files);
        // the server log goes to this program's lordeTia.logDir, as in a JVM that starts with it set
        ((LoggerContext) LogManager.getContext(false)).reconfigure();
    }

    @AfterAll
    void stop() throws Exception {
        // The program is closed first, which stops its contexts and clears the system properties
        // it set, and only then is its directory removed; deleteQuietly ignores any failure.
        program.close();
        FileUtils.deleteQuietly(dataDir.toFile());
    }

    private void trigger(String scheduler, String jobDetail) throws Exception {
        // Looks up the Scheduler bean and the JobDetail bean by name and fires that job's key
        // once, apart from its regular trigger; Quartz runs it on its own threads, so callers
        // follow this with await.
        program.context.getBean(scheduler, Scheduler.class).triggerJob(program.context.getBean(jobDetail, JobDetail.class).getKey());
    }

    private static void await(String what, Callable<Boolean> done) throws Exception {
        // Checks the condition first and only then the 30-second deadline, so the condition is
        // tried at least once; after the deadline, assertTrue fails with the message what. An
        // exception thrown by done ends the wait at once.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!EngineTestProgram.asBackgroundUser(done)) {
            assertTrue(System.currentTimeMillis() < deadline, what);
            Thread.sleep(200);
        }
    }

    // this node checks in; node discovery stores how many nodes ServiceNow answers from
    @Test
    void clusterCheckInAndNodeDiscovery() throws Exception {
        // Keeps the first node's check-in time from before the job, to compare against after it
        // runs.
        ClusterService cluster = program.context.getBean(ClusterService.class);
        ClusterNode node = cluster.getNodes().getFirst();
        // The 10 ms pause makes a check-in made now get a timestamp strictly after the kept one,
        // which the after() comparison below needs.
        Thread.sleep(10);
        trigger("ClusterScheduler", "clusterJobDetail");
        // Each poll reloads the node by its id, because the kept node object still holds the old
        // time.
        await("check-in after " + node.lastCheckIn(), () ->
                cluster.getNodes().findByClusterNodeId(node.clusterNodeId()).lastCheckIn().after(node.lastCheckIn()));

        trigger("MaintenanceScheduler", "nodeDiscoveryJobDetail");
        String nodes = "lordeTia.nodeDiscovery.info.serviceNowNodes";
        // The discovered node count is read back from the config store under the property key;
        // with the ServiceNowStandIn's two nodes the expected value is the text 2.
        await("nodes discovered", () -> "2".equals(program.context.getBean(ConfigService.class).loadByKeysAsMap(List.of(nodes)).get(nodes)));
    }

    // old activity logs of a deleted synchronization go, recent ones stay; expired backups go; intermediary files of
    // deleted synchronizations go; an attachment run's temporary directory goes once its run has ended
    @Test
    void cleanUpsRemoveWhatIsOld() throws Exception {
        // The directory 987654 under the absolute activity-log base directory gets two files: one
        // backdated 60 days and one left at the current time.
        Path logs = Path.of(program.context.getBean(AbsoluteLogBaseDirPathProvider.class).getAbsolutePath(), "987654");
        Path old = Files.createDirectories(logs).resolve("1.log");
        Path recent = logs.resolve("2.log");
        Files.writeString(old, "old");
        Files.writeString(recent, "recent");
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(60, ChronoUnit.DAYS)));
        trigger("MaintenanceScheduler", "activityLogsCleanupJob");
        await(old + " removed", () -> !Files.exists(old));
        // Checked only after the old file is gone, so the job has finished its pass by then.
        assertTrue(Files.exists(recent));

        // expired backups go, but the full backup the kept incremental one builds on stays
        Long filesId = program.endpointId("Files");
        // Creates the 7-day CSV backup synchronization of incident (see backupSynchronization) and
        // reads its local directory, expected to be incident.
        var sync = EngineTestProgram.asBackgroundUser(() -> program.context.getBean(SynchronizationService.class)
                .findSynchronizationWithDetails(backupSynchronization(filesId)));
        String localDir = ((BackupSupport) sync.getSnowObject()).getLocalDir();
        assertEquals("incident", localDir);
        Path backups = Path.of(program.context.getBean(MirrorDatabases.class).findByMirrorDbId(filesId).getLocalDirectory()
                .getBackupDirectory().getAbsolutePath(localDir));
        // The backups are dated 60, 40 and 0 days back, so with 7-day retention both full backups
        // are past retention. Only the 60-day one is expected to go, because the kept incremental
        // one builds on the 40-day full backup.
        Path expiredFull = backup(backups, "1_FULL_a.zip", 60);
        Path keptFull = backup(backups, "2_FULL_b.zip", 40);
        Path incremental = backup(backups, "3_INCREMENTAL_c.zip", 0);
        trigger("MaintenanceScheduler", "backupsCleanupJob");
        await(expiredFull + " removed", () -> !Files.exists(expiredFull));
        assertTrue(Files.exists(keptFull) && Files.exists(incremental));

        // intermediary files of deleted synchronizations go, once the databases use them and their clean-up is on
        List<String> keys = List.of("lordeTia.replication.useIntermediaryFiles", "lordeTia.replication.intermediaryFile.cleanup.active");
        // Both properties are stored as true, and then PropertyChangeHandler is told which keys
        // changed, so the running program uses them without a restart.
        EngineTestProgram.asBackgroundUser(() -> {
            keys.forEach(key -> program.context.getBean(ConfigService.class).createOrUpdateProperty(key, "true"));
            program.context.getBean(PropertyChangeHandler.class).handlePropertyChange(keys);
            return null;
        });
        // The file 987654_1_data_1.csv in TempDir's intermediaryFiles directory is the one the job
        // is expected to delete.
        Path intermediary = Files.createDirectories(Path.of(TempDir.get().getPath(), "intermediaryFiles")).resolve("987654_1_data_1.csv");
        Files.writeString(intermediary, "x");
        trigger("MaintenanceScheduler", "intermediaryFilesCleanupJob");
        await(intermediary + " removed", () -> !Files.exists(intermediary));

        // A directory under java.io.tmpdir named by nanoTime, so separate runs don't collide.
        // Inside it, attachment_987654321 is expected to be removed and attachments to be kept.
        Path attachments = Path.of(System.getProperty("java.io.tmpdir"), String.valueOf(System.nanoTime()));
        Path endedRun = Files.createDirectories(attachments.resolve("attachment_987654321"));
        Path other = Files.createDirectories(attachments.resolve("attachments"));
        try {
            trigger("NodeMaintenanceScheduler", "attachmentsTmpDirCleanupJob");
            await(endedRun + " removed", () -> !Files.exists(endedRun));
            assertTrue(Files.exists(other));
        } finally {
            FileUtils.deleteQuietly(attachments.toFile());
        }
    }

    // the system information goes to the server log; the metadata refresher loads ServiceNow's tables again
    @Test
    void systemInfoLoggedAndMetadataRefreshed() throws Exception {
        // The server log under dataDir/logs, where start's log4j reconfiguration sends it.
        Path serverLog = dataDir.resolve("logs/lordeTia.log");
        // Counts the marker lines before the trigger, so the wait needs one more than any earlier
        // run logged.
        long logged = systemInfos(serverLog);
        trigger("MaintenanceScheduler", "systemInfoLoggingJobDetail");
        await("system info logged", () -> systemInfos(serverLog) > logged);

        CacheService caches = program.context.getBean(CacheService.class);
        // Emptying every cache first means that finding incident afterwards can only come from the
        // refresher's load.
        caches.clearAllCaches();
        assertEquals(0, caches.getSysDbObjects().size());
        trigger("MaintenanceScheduler", "metaDataRefresherJob");
        await("sys_db_object loaded", () -> caches.getSysDbObjects().containsByName("incident"));
    }

    private static Path backup(Path dir, String name, int daysOld) throws Exception {
        // Creates the directory if needed and writes the file name as its content; the
        // modification time is then set daysOld days back.
        Path file = Files.writeString(Files.createDirectories(dir).resolve(name), name);
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(daysOld, ChronoUnit.DAYS)));
        return file;
    }

    /** A CSV backup of incident into the file endpoint, kept 7 days, as the backup's creation screens save it. */
    private Long backupSynchronization(Long filesId) throws Exception {
        CreateSynchronizationForm createForm = new CreateSynchronizationForm(Workflow.BACKUP);
        createForm.setEntityType(SnowEntityDefinitionType.BACKUP);
        createForm.setDataFormat(DataFormat.CSV_FILES_PACKAGE);
        createForm.setSelectedObject("incident");
        createForm.setMirrorFsId(filesId);
        SynchronizationSettingsForm settings = new SynchronizationSettingsForm();
        settings.setEnabled(true);
        settings.setSynchronizationName("incident_backup");
        settings.setFormat(BackupFormat.CSV);
        settings.setRetentionPeriod(7);
        settings.fillInHiddenFields(Optional.empty(), Optional.of(filesId), DeleteType.AUDIT);
        SchedulerForm manually = new SchedulerForm();
        manually.setSchedulerType(SchedulerDefinitionType.MANUALLY);
        return EngineTestProgram.asBackgroundUser(() -> program.context.getBean(Strategy.class)
                .find(SnowEntityDefinitionType.BACKUP, SynchronizationSettingsService.class)
                .createSynchronizationSettings(createForm, settings, new SchedulersForm(manually, List.of()), new ColumnMappings(),
                        List.of("sys_id", "number", "short_description"), List.of()));
    }

    private static long systemInfos(Path serverLog) throws Exception {
        // try-with-resources closes the stream from Files.lines, which keeps the log file open
        // until closed; only lines exactly equal to the marker count.
        try (var lines = Files.lines(serverLog)) {
            return lines.filter(line -> line.equals("System info:")).count();
        }
    }
}
